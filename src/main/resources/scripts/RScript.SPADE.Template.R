# SPADE template: Spade.java fills in the FJ_ names, then R runs it in batch mode.
data_folder <- "FJ_DATA_FOLDER"
data_file <- "FJ_DATA_FILE_NAME"
output_folder <- "FJ_OUTPUT_FOLDER"
num_clusters <- FJ_NUM_CLUSTERS
params <- c(
# FJ_LIST
"FJ_PARAM_NAME"
)

# FCS 3.0, float data: a matrix of events with the $PnN names as column names.
read_fcs <- function(path) {
	con <- file(path, "rb")
	on.exit(close(con))
	header <- readChar(con, 58, useBytes = TRUE)
	offsets <- as.numeric(substring(header, c(11, 19, 27, 35), c(18, 26, 34, 42)))
	seek(con, offsets[1])
	text <- readChar(con, offsets[2] - offsets[1] + 1, useBytes = TRUE)
	parts <- strsplit(substring(text, 2), substr(text, 1, 1), fixed = TRUE)[[1]]
	keywords <- setNames(parts[c(FALSE, TRUE)], toupper(parts[c(TRUE, FALSE)]))
	if (keywords[["$DATATYPE"]] != "F") stop("only float FCS data is read")
	npar <- as.integer(keywords[["$PAR"]])
	tot <- as.integer(keywords[["$TOT"]])
	begin <- if (offsets[3] > 0) offsets[3] else as.numeric(keywords[["$BEGINDATA"]])
	endian <- if (keywords[["$BYTEORD"]] == "1,2,3,4") "little" else "big"
	seek(con, begin)
	values <- readBin(con, "numeric", n = npar * tot, size = 4, endian = endian)
	events <- matrix(values, ncol = npar, byrow = TRUE)
	colnames(events) <- sapply(seq_len(npar), function(i) keywords[[paste0("$P", i, "N")]])
	events
}

write_fcs <- function(path, events) {
	npar <- ncol(events)
	keywords <- c("$BYTEORD" = "1,2,3,4", "$DATATYPE" = "F", "$MODE" = "L", "$NEXTDATA" = "0",
		"$PAR" = npar, "$TOT" = nrow(events), "$BEGINDATA" = "00000000000000000000", "$ENDDATA" = "00000000000000000000")
	for (i in seq_len(npar)) {
		keywords[paste0("$P", i, c("N", "B", "E", "R"))] <- c(colnames(events)[i], "32", "0,0", ceiling(max(events[, i])) + 1)
	}
	make_text <- function(keywords) paste0("/", paste0(names(keywords), "/", keywords, "/", collapse = ""))
	text_length <- nchar(make_text(keywords), type = "bytes")
	begin <- 58 + text_length
	end <- begin + 4 * length(events) - 1
	keywords[["$BEGINDATA"]] <- formatC(begin, width = 20, flag = "0", format = "d")
	keywords[["$ENDDATA"]] <- formatC(end, width = 20, flag = "0", format = "d")
	offset <- function(n) if (n > 99999999) 0 else n
	header <- sprintf("FCS3.0    %8d%8d%8d%8d%8d%8d", 58, 57 + text_length, offset(begin), offset(end), 0, 0)
	con <- file(path, "wb")
	on.exit(close(con))
	writeChar(header, con, eos = NULL, useBytes = TRUE)
	writeChar(make_text(keywords), con, eos = NULL, useBytes = TRUE)
	writeBin(as.vector(t(events)), con, size = 4, endian = "little")
}

events <- read_fcs(file.path(data_folder, data_file))
x <- events[, params, drop = FALSE]
set.seed(1)
clusters <- kmeans(x, centers = num_clusters, nstart = 10)$cluster

write_fcs(file.path(output_folder, paste0(data_file, ".density.fcs.cluster.fcs")),
	cbind(cluster = clusters, EventNumberDP = events[, "EventNumberDP"]))

dir.create(file.path(output_folder, "pdf"), showWarnings = FALSE)
pdf(file.path(output_folder, "pdf", paste0(data_file, ".clusters.pdf")))
plot(x[, seq_len(min(2, ncol(x))), drop = FALSE], col = clusters, pch = 20, main = paste(data_file, "-", num_clusters, "clusters"))
dev.off()
