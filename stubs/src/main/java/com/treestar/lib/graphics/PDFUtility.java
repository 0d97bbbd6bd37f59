// Stand-in for the FensaZa host's PDFUtility: PDF pages to PNG images, through Apache PDFBox.
package com.treestar.lib.graphics;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PDFUtility {
	/** Page n of a.pdf becomes a.png in outFolder, or a.<n>.png when the PDF has more than one page. */
	public static void convertToPNG(File pdf, File outFolder) {
		String base = pdf.getName().endsWith(".pdf") ? pdf.getName().substring(0, pdf.getName().length() - 4) : pdf.getName();
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFRenderer renderer = new PDFRenderer(doc);
			int pages = doc.getNumberOfPages();
			for (int i = 0; i < pages; i++) {
				String name = (pages == 1) ? base : base + "." + (i + 1);
				ImageIO.write(renderer.renderImageWithDPI(i, 72), "png", new File(outFolder, name + ".png"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
