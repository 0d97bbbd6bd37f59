/*
 * Runs the SPADE clustering R script on one sample, then turns the per-event cluster numbers it
 * writes into a derived cluster parameter with one rectangle gate per cluster. invokeAlgorithm
 * drives the flow. performSpade fills the bundled R template through composeRSpadeStatements,
 * saves the script and runs it in batch. An export query then writes event number and cluster
 * columns to CSV, and cleanupFiles builds the tree web page and the zip and deletes intermediate
 * files. The paths of the web page and zip live in fHtmlFile and fZipFile, which
 * getElement/setElement persist and the prompt buttons and actionPerformed open.
 * getPromptComponents must run before extractPromptOptions, because it creates the checkboxes that
 * extractPromptOptions reads.
 */
package com.fensaza.plugins;

import com.treestar.fensaza.engine.EngineManager;
import com.treestar.fensaza.engine.Query;
import com.treestar.fensaza.engine.utility.EPluginHelper;
import com.treestar.fensaza.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.fensaza.engine.utility.RFlowCalculator;
import com.treestar.fensaza.engine.utility.R_Algorithm;
import com.treestar.fensaza.server.FJServerUtility;
import com.treestar.fensaza.server.ServerConfiguration;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.dialogs.SDialogs;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.file.FileUtil;
import com.treestar.lib.file.LocalFile;
import com.treestar.lib.file.Zipper;
import com.treestar.lib.file.uri.UriUtil;
import com.treestar.lib.graphics.PDFUtility;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FontUtil;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.prefs.HomeEnv;
import com.treestar.lib.util.FJCommandLineUtil;
import com.treestar.lib.xml.GatingML;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class Spade extends R_Algorithm {
    /**
     * Placeholder tokens replaced in every template line by composeRSpadeStatements; a line
     * holding FJ_LIST is dropped and the line after it is used as a pattern repeated once per
     * parameter, with FJ_PARAM_NAME replaced.
     */
    private static final String FJ_NUM_CLUSTERS = "FJ_NUM_CLUSTERS";
    private static final String FJ_LIST = "FJ_LIST";
    private static final String FJ_PARAM_NAME = "FJ_PARAM_NAME";
    private static final String FJ_DATA_FOLDER = "FJ_DATA_FOLDER";
    private static final String FJ_DATA_FILE_NAME = "FJ_DATA_FILE_NAME";
    private static final String FJ_OUTPUT_FOLDER = "FJ_OUTPUT_FOLDER";
    /**
     * Resource name looked up under "scripts/" on the class path and also the file name the
     * template is copied to in the output folder.
     */
    private static final String SPADE_SCRIPT_FILE_NAME = "RScript.SPADE.Template.R";
    private static final String gVersion = "1.0";
    /**
     * Used as the algorithm name, as the child element name read from ExternalPopNode, as the gate
     * id prefix and as the prefix of the cluster parameter name.
     */
    public static String Spade = "Spade";

    /**
     * Attribute names under which getElement stores the web page and zip paths and setElement
     * reads them back.
     */
    public static final String gHtmlFile = "htmlFile";
    public static final String gZipFile = "zipFile";

    /**
     * Both default to true; getElement/setElement persist them and extractPromptOptions sets them
     * from the prompt checkboxes.
     */
    private boolean fConvertPDFToPNG = true;
    private boolean fZipSPADEFiles = true;
    private static Icon gIcon = null;
    /**
     * File names inside the per-sample output folder that cleanupFiles deletes after the optional
     * zip has been made.
     */
    public static String[] gSPADEFiles = {"clusters.fcs", "clusters.table", "global_boundaries.table", "layout.table", "mst.gml",
            "merge_order.txt"};

    public static String[] gSPADEFolders = {"tables"};

    /**
     * Suffixes appended to the full sample file name, .fcs included; ".density.fcs.cluster.fcs" is
     * the density file performSpade returns, so it too is deleted once exported.
     */
    public static String[] gSPADEFileEndings = {".density.fcs", ".density.fcs.cluster.fcs", ".downsample.fcs",
            ".density.fcs.cluster.fcs.anno.Rsave", ".density.fcs.cluster.fcs.medians.gml"};

    /**
     * An empty string means no web page or zip; cleanupFiles or setElement fills these, and the
     * prompt shows a button only for a non-empty path.
     */
    private String fHtmlFile = "";
    private String fZipFile = "";
    /**
     * Static, so one copied template is shared by all instances until the file disappears from
     * disk.
     */
    private static File gScriptFile = null;

    public Spade() {
        super(Spade);
    }

    @Override
    public String getName() {
        return Spade;
    }

    /**
     * The two flags are always written, but a path only when non-empty, and then in the form
     * EPluginHelper.makeHttpRef gives it.
     */
    public SElement getElement() {
        SElement element = super.getElement();
        element.setBool("convertPDFToPNG", fConvertPDFToPNG);
        element.setBool("zipSPADEFiles", fZipSPADEFiles);
        if (!fHtmlFile.isEmpty()) {
            element.setString(gHtmlFile, EPluginHelper.makeHttpRef(fHtmlFile));
        }
        if (!fZipFile.isEmpty()) {
            element.setString(gZipFile, EPluginHelper.makeHttpRef(fZipFile));
        }
        return element;
    }

    /**
     * A flag is overwritten only when its attribute is present, and a path only when non-empty, so
     * an element lacking them keeps the current values.
     */
    public void setElement(SElement el) {
        super.setElement(el);
        if (el.hasAttribute("convertPDFToPNG")) {
            fConvertPDFToPNG = el.getBool("convertPDFToPNG", true);
        }
        if (el.hasAttribute("zipSPADEFiles")) {
            fZipSPADEFiles = el.getBool("zipSPADEFiles", true);
        }
        String href = el.getString(gHtmlFile);
        if (!href.isEmpty()) {
            fHtmlFile = href;
        }
        href = el.getString(gZipFile);
        if (!href.isEmpty()) {
            fZipFile = href;
        }
    }

    /**
     * Uses the String hash of the file name, negated when negative; the same name always gives the
     * same folder and parameter suffix, so a rerun on that sample reuses its folder and any
     * earlier density file.
     */
    private String getUniqueHash(File sampleFile) {
        int code = sampleFile.getName().hashCode();
        if (code < 0) {
            code = 0 - code;
        }
        return Integer.toString(code);
    }

    /**
     * The result of mkdirs is ignored; an existing folder is simply reused.
     */
    private File makeOutputSubfolder(File rootFolder, File sampleFile) {
        File usedFolder = new File(rootFolder, getUniqueHash(sampleFile));
        usedFolder.mkdirs();
        return usedFolder;
    }

    @Override
    public ExternalAlgorithmResults invokeAlgorithm(SElement query, File sampleFile, File rootFolder) {
        ExternalAlgorithmResults results = new ExternalAlgorithmResults();
        if (!sampleFile.exists()) {
            results.setErrorMessage("Sample did not exist");
            return results;
        }
        File usedFolder = makeOutputSubfolder(rootFolder, sampleFile);
        // Must run before performSpade, which receives useExistingFiles() and may then skip R when
        // the density file is already there.
        checkUseExistingFiles(query);
        SElement fcmlQuery = query.getChild("FcmlQuery");
        SElement extNode = fcmlQuery.getChild("ExternalPopNode");
        // The name without its .fcs ending names the exported CSV, the derived-parameter file and
        // the R script.
        String nameNoExt = StringUtil.rtrim(sampleFile.getName(), ".fcs");

        File clusterDensityFile = performSpade(sampleFile, nameNoExt, preprocessCompParameterNames(), fOptions,
                usedFolder.getAbsolutePath(), useExistingFiles());
        if (clusterDensityFile == null) {
            results.setErrorMessage("The SPADE script could not be written: no readable template, no whole-number cluster count or the script file could not be saved.");
            return results;
        }

        // The exported event count is passed to the export query builder with the density file.
        int num_events_in_file = extNode.getInt("exportedEvents");

        SElement popNode = extNode.getChild(Spade);
        SElement options = popNode.getChild("Option");
        ExternalPopulationAlgorithmUtility utility = new ExternalPopulationAlgorithmUtility();
        // Linear transform for the "cluster" column from 0 to the requested cluster count; with
        // cluster=200 in the Spade options the range is 0 to 200.
        SElement localTransform = new SElement("transforms:linear");
        localTransform.setInt("transforms:minRange", 0);
        int clusterCount = options.getInt("cluster");
        localTransform.setInt("transforms:maxRange", clusterCount);
        SElement fcsDim = new SElement("data-type:parameter");
        localTransform.addContent(fcsDim);
        fcsDim.setString("data-type:name", "cluster");
        File destFile = new File(usedFolder, nameNoExt + ".cluster.csv");
        // Only event number and cluster are exported, to <name>.cluster.csv in the per-sample
        // folder.
        List paramList = new ArrayList();
        paramList.add("EventNumberDP");
        paramList.add("cluster");
        SElement exportQuery = utility.composeParameterExportQuery(clusterDensityFile, destFile, query, num_events_in_file,
                paramList, localTransform);
        Query q = new Query(exportQuery, null);
        q.setNoCaching();
        q.executeQuery();

        // Get min and max cluster
        SElement response = q.getResponseElement();
        // Defaults used when the response, its FcmlQuery or ParameterRanges is missing; only the
        // first Parameter named "cluster" is read, and each bound falls back separately to its
        // default.
        double min_cluster = 0.0, max_cluster = clusterCount;
        if (response != null) { // Check for null in case the response is bad for some reason
            SElement responseQuery = response.getChild("FcmlQuery");
            SElement parameterRanges = (responseQuery == null) ? null : responseQuery.getChild("ParameterRanges");
            if (parameterRanges != null) {
                List parameters = parameterRanges.getChildren("Parameter");
                for (Object parameter : parameters) {
                    SElement el = (SElement) parameter;
                    String name = el.getString("name");
                    if ("cluster".equals(name)) {
                        min_cluster = el.getDouble("minValue", min_cluster);
                        max_cluster = el.getDouble("maxValue", max_cluster);
                        break;
                    }
                }
            }
        }

        // Taken from the export query before q is reused for the removal query.
        FJFileRef exportedCsvRef = utility.extractDestinationFileRef(q);
        LocalFile localRef = new LocalFile(clusterDensityFile);
        // Removes the density file, which was loaded as a sample for the export, from the session
        // given in the query.
        SElement remove = EngineManager.getInstance().writeRemoveSampleQuery(localRef, query.getChild("Session"));
        q = new Query(remove, null);
        q.setNoCaching();
        q.executeQuery();

        // Runs before the CSV check, so the web page, zip and deletions happen even when no CSV
        // came back.
        cleanupFiles(usedFolder, sampleFile);
        if (exportedCsvRef == null) {
            results.setErrorMessage("The algorithm did not generate a CSV result file.");
            return results;
        }
        File csvFile = new File(exportedCsvRef.getEngineReference());
        // Same hash as the output subfolder, so the parameter name is "Spade." plus that number
        // and differs between samples with different names.
        String clusterParameterName = Spade + "." + getUniqueHash(sampleFile);

        try {
            exportedCsvRef = FJFileRefFactory.make(csvFile.getAbsolutePath());
            RFlowCalculator calc = new RFlowCalculator();
            calc.setWriteHeaderForDerivedParameterCSVFile(false);
            // The CSV is read without a header row and the derived file is written into the
            // per-sample folder using the total event count of the query.
            LocalFile derivedParam = calc.generateDerivedParameterCSVFile(exportedCsvRef,
                    PluginHelper.getNumTotalEvents(query), nameNoExt, usedFolder.getAbsolutePath());
            PluginHelper.createClusterParameter(results, clusterParameterName, derivedParam.getLocalFile());

        } catch (IOException e) {
            e.printStackTrace();
            results.setErrorMessage("The cluster parameter could not be created: " + e.getMessage());
            return results;
        }
        // Now add results gates for each cluster
        String population_name = extNode.getString("populationName");
        if (!population_name.isEmpty()) {
            population_name = "." + population_name;
        }
        nameNoExt = nameNoExt.replaceAll(".ExtNode", "");
        String key = getName() + population_name + ".Pop";

        SElement gatingML = new SElement(GatingML.gatingML2);
        // One gate per step of 1 from min to max inclusive; with min 1 and max 3 the gates cover
        // 0.7–1.3, 1.7–2.3 and 2.7–3.3, so each holds one integer cluster value and adjacent gates
        // never overlap.
        for (double i = min_cluster; i <= max_cluster; i++) {
            int clusterNumber = (int) i;
            SElement rectGate = new SElement(GatingML.RectangleGate);
            rectGate.setString("gating:id", key + clusterNumber);
            gatingML.addContent(rectGate);
            SElement dimension = new SElement(GatingML.dimension);

            dimension.setDouble(GatingML.min, i - 0.3);
            dimension.setDouble(GatingML.max, i + 0.3);
            rectGate.addContent(dimension);
            SElement fcsdim = new SElement("data-type:fcs-dimension");
            fcsdim.setString("data-type:name", clusterParameterName);
            dimension.addContent(fcsdim);
        }

        results.setGatingML(gatingML.toString());
        return results;
    }

    @Override
    public Icon getIcon() {
        // Loaded lazily into a static field; if the resource is missing the icon stays null and
        // the lookup repeats on every call.
        if (gIcon == null) {
            URL imgURL = this.getClass().getClassLoader().getResource("images/spade.png");
            if (imgURL != null) {
                gIcon = new ImageIcon(imgURL);
            }
        }
        return gIcon;
    }

    @Override
    protected String getIconName() {
        return "images/spade.png";
    }

    /**
     * Builds the optional tree web page and zip, then deletes the intermediate SPADE outputs; it
     * records the results in fHtmlFile and fZipFile.
     */
    private void cleanupFiles(File usedFolder, File sampleFile) {
        File pdfFolder = new File(usedFolder, "pdf");
        // PNGs go into a "FensaZa_Web_files" folder beside the pdf folder inside the per-sample
        // folder; fHtmlFile changes only when a page was actually created.
        if (fConvertPDFToPNG && pdfFolder.exists()) {
            File imageFolder = new File(pdfFolder.getParentFile(), "FensaZa_Web_files");
            imageFolder.mkdirs();
            File[] pdfs = pdfFolder.listFiles();
            for (File pdf : pdfs) {
                if (pdf.getName().endsWith(".pdf")) {
                    // Only do for non-clustered files
                    if (!pdf.getName().contains("_clust")) {

                        PDFUtility.convertToPNG(pdf, imageFolder);
                    }
                }
            }
            // For "Lymph.ExtNode.fcs" the page becomes "Lymph.SPADE.Trees.html"; replaceAll takes
            // a regular expression, so its leading dot matches any character.
            String sampleName = sampleFile.getName().replaceAll(".ExtNode", "");
            sampleName = StringUtil.rtrim(sampleName, ".fcs");
            String fileName = sampleName + ".SPADE.Trees.html";
            FJCommandLineUtil cu = new FJCommandLineUtil();
            File html = cu.makeWebPageForImages(imageFolder, fileName);
            if (html != null) {
                fHtmlFile = html.getAbsolutePath();
            }
        }
        boolean doZipIt = fZipSPADEFiles;

        if (doZipIt) {
            // For "My Cells.ExtNode.fcs" with hash 12345 this gives "SPADE.My Cells.12345.zip" and
            // then "SPADE.My_Cells.12345.zip".
            String name = "SPADE." + sampleFile.getName() + "." + getUniqueHash(sampleFile) + ".zip";
            name = name.replaceAll(".ExtNode.fcs", "");
            name = name.replaceAll(" ", "_");
            File parentFolder = usedFolder.getParentFile();
            // On the server, when the per-sample folder sits directly in the export folder's
            // "Algorithms" folder, the zip is put inside the per-sample folder instead of beside
            // it.
            if (FJServerUtility.isServletActive()) {
                File algFolder = new File(ServerConfiguration.getInstance().getServerExportFolder(), "Algorithms");
                if (algFolder.equals(parentFolder)) {
                    parentFolder = usedFolder;
                }
            }
            File zipFile = new File(parentFolder, name);
            // Any old zip of the same name is removed first; fZipFile is set before zipping and
            // cleared again if zipping throws.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            fZipFile = zipFile.getAbsolutePath();
            try {
                new Zipper(true).zipDir(usedFolder.getAbsolutePath(), zipFile.getAbsolutePath());
            } catch (IOException e) {
                doZipIt = false;
                fZipFile = "";
            }
        }
        List files = new ArrayList();
        // Pause before deleting the PDF folder
        if (doZipIt) {
            // The pdf folder is deleted only after a successful zip, so without a zip the PDFs
            // stay; the gc call and two-second sleep come before that deletion.
            System.gc();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Ignore
            }
            FileUtil.deleteDir(pdfFolder);
        }
        // These deletions happen whether or not a zip was made; directories are removed
        // recursively and files one at a time.
        for (String fileName : gSPADEFiles) {
            files.add(new File(usedFolder, fileName));
        }
        for (String folderName : gSPADEFolders) {
            files.add(new File(usedFolder, folderName));
        }
        for (String fileEnding : gSPADEFileEndings) {
            // Built from the full sample name, for example "a.fcs.density.fcs" for sample "a.fcs".
            files.add(new File(usedFolder, sampleFile.getName() + fileEnding));
        }
        for (Object file : files) {
            File fileToDelete = (File) file;
            if (fileToDelete.isDirectory()) {
                FileUtil.deleteDir(fileToDelete);
            } else {
                fileToDelete.delete();
            }
        }
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    /**
     * Created in getPromptComponents and read in extractPromptOptions; they stay null until the
     * prompt has been built.
     */
    private JCheckBox fConvertPDFToPNGCheckBox = null;
    private JCheckBox fZipSPADEFilesCheckBox = null;
    /**
     * Action commands of the two result buttons, matched in actionPerformed.
     */
    private static final String ShowTrees = "Show Trees";
    private static final String GetZip = "Get Zip File";

    /**
     * Buttons appear only for results that exist; the row is added only when at least one does,
     * with null entries for the missing ones.
     */
    protected List<Component> getPromptComponents(SElement query, List<String> paramNames) {
        List<Component> components = super.getPromptComponents(query, paramNames);
        fConvertPDFToPNGCheckBox = new JCheckBox("Generate a web page of SPADE trees");
        fConvertPDFToPNGCheckBox.setToolTipText("Create a web page generated from SPADE output files");
        fConvertPDFToPNGCheckBox.setSelected(fConvertPDFToPNG);
        components.add(fConvertPDFToPNGCheckBox);
        fZipSPADEFilesCheckBox = new JCheckBox("Create ZIP file of all SPADE files generated");
        fZipSPADEFilesCheckBox.setToolTipText("Put all the generated files in a single compressed file");
        fZipSPADEFilesCheckBox.setSelected(fZipSPADEFiles);
        components.add(fZipSPADEFilesCheckBox);
        FJButton showTrees = null;
        FJButton getZipFile = null;
        FJButton showOutput = null;
        if (!fHtmlFile.isEmpty()) {
            showTrees = new FJButton(new FJAction(this, ShowTrees), FontUtil.dlog10);
            showTrees.setToolTipText("Open a web page of the SPADE trees.");
        }
        if (!fZipFile.isEmpty()) {
            getZipFile = new FJButton(new FJAction(this, GetZip), FontUtil.dlog10);
            getZipFile.setToolTipText("Get the ZIP file containing all generated files");
        }
        if (!fRoutFile.isEmpty()) {
            showOutput = createShowOutputButton();
        }
        if (showTrees != null || getZipFile != null || showOutput != null) {
            components.add(new HBox(new Component[]{Box.createHorizontalGlue(), showTrees, getZipFile, showOutput, Box.createHorizontalGlue()}));
        }
        return components;
    }

    @Override
    protected void extractPromptOptions() {
        super.extractPromptOptions();
        // Requires getPromptComponents to have run, since the checkboxes are created there.
        fConvertPDFToPNG = fConvertPDFToPNGCheckBox.isSelected();
        fZipSPADEFiles = fZipSPADEFilesCheckBox.isSelected();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (ShowTrees.equals(e.getActionCommand()) && !fHtmlFile.isEmpty()) {
                File htmlFile = new File(fHtmlFile);
                if (htmlFile.exists()) {
                    Desktop.getDesktop().open(htmlFile); // Open on the local file system
                } else {
                    // Otherwise open it as a URL
                    String url = fHtmlFile;
                    int slashIndex = url.lastIndexOf("/");
                    URI uri = null;
                    if (slashIndex > 0) {
                        String baseURL = url.substring(0, slashIndex + 1);
                        String fileName = UriUtil.encode(url.substring(slashIndex + 1));
                        url = baseURL + fileName;
                        uri = new URI(url);
                    } else {
                        uri = new URI(url);
                    }
                    Desktop.getDesktop().browse(uri);
                }

            } else if (GetZip.equals(e.getActionCommand()) && !fZipFile.isEmpty()) {
                File zipFile = new File(fZipFile);
                if (zipFile.exists()) {
                    Desktop.getDesktop().open(zipFile);
                } else {
                    URI uri = new URI(fZipFile);
                    Desktop.getDesktop().browse(uri);
                }
            } else {
                // Every other command, including the show-output button of the superclass, goes to
                // the superclass handler.
                super.actionPerformed(e);
            }
        } catch (IOException e1) {
            SDialogs.notify("Could not open " + e1.getMessage());
        } catch (URISyntaxException e1) {
            SDialogs.notify("Could not open " + e1.getMessage());
        }
    }

    /**
     * Copies the template from the class path once and copies it again only if the copied file has
     * gone; any failure is swallowed, leaving null, which makes composeRSpadeStatements return
     * null.
     */
    private File getScriptFile(File folder) {
        if (gScriptFile == null || !gScriptFile.exists()) {
            InputStream is = this.getClass().getClassLoader().getResourceAsStream("scripts/" + SPADE_SCRIPT_FILE_NAME);
            if (is != null) {
                try {
                    File outputFile = new File(folder, SPADE_SCRIPT_FILE_NAME);
                    FileUtil.copyStreamToFile(is, outputFile);
                    gScriptFile = outputFile;
                } catch (Exception e) {
                }
            }
        }
        return gScriptFile;
    }

    /**
     * For "a.fcs" this is "a.fcs.density.fcs.cluster.fcs" in the output directory, the same name
     * cleanupFiles later deletes.
     */
    private File getClusterDensityFile(File sampleFile, String directory) {
        String clusterName = sampleFile.getName() + ".density.fcs.cluster.fcs";
        return new File(directory, clusterName);
    }

    private File performSpade(File sampleFile, String sampleName, List<String> preprocessCompParameterNames,
            Map<String, String> options, String outputDirectory, boolean useExistingFiles) {

        // A null or empty directory falls back to the user temp folder.
        if (outputDirectory == null || outputDirectory.isEmpty()) {
            outputDirectory = new HomeEnv().getUserTempFolder();
        }
        File outputFolder = new File(outputDirectory);
        File clusterDensityFile = getClusterDensityFile(sampleFile, outputDirectory);
        // Reuse skips composing and running R entirely.
        if (useExistingFiles && clusterDensityFile.exists()) {
            return clusterDensityFile;
        }
        StringWriter writer = new StringWriter();
        File rScriptFile = null;
        // A null result means no script was written and R is not run; the caller then gets null
        // instead of a density file, as it does when the script file cannot be saved.
        if (composeRSpadeStatements(sampleFile, sampleName, preprocessCompParameterNames, options, outputFolder, writer) == null) {
            return null;
        }

        sampleName = sampleName.replaceAll(".ExtNode", "");
        // The millisecond time keeps script names distinct; "My Cells" gives
        // "RScript.SPADE.My_Cells.<millis>.R".
        String scriptName = "RScript.SPADE." + sampleName + "." + System.currentTimeMillis() + ".R";
        scriptName = scriptName.replaceAll(" ", "_");
        File scriptFile = new File(outputDirectory, scriptName);
        try {
            FileUtil.write(scriptFile, writer.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        RFlowCalculator calculator = new RFlowCalculator();
        // Execute the script
        calculator.executeRBatch(scriptFile);

        rScriptFile = scriptFile;

        // Delete after execution
        if (rScriptFile != null && rScriptFile.exists()) {
            boolean worked = rScriptFile.delete();
            if (worked) {
                System.out.println("Deleted " + rScriptFile.getAbsolutePath());
            }
        }
        // fShowOutput comes from the superclass; when set, the R output file is kept and its path
        // stored for the show-output button, otherwise it is deleted.
        if (fShowOutput) {
            File routFile = calculator.renameROutFile();
            if (routFile != null) {
                fRoutFile = routFile.getAbsolutePath();
            }
        } else {
            calculator.deleteROutFile();
        }
        return clusterDensityFile;
    }

    /**
     * This fills the R template into writer. It returns null only when no template is available,
     * the cluster count cannot be parsed or the template cannot be read; otherwise it returns
     * outputDirectory.
     */
    private File composeRSpadeStatements(File sampleFile, String sampleName, List<String> paramters,
            Map<String, String> options, File outputDirectory, StringWriter writer) {
        // The template is copied into the output directory on first use.
        File scriptFile = getScriptFile(outputDirectory);
        if (scriptFile == null) {
            return null;
        }

        // Read the SPADE script template:
        BufferedReader reader = null;
        try {
            // Backslashes become forward slashes so the paths read the same inside R, and the
            // paths are then escaped for quoted R strings.
            String dataFolder = sampleFile.getParentFile().getAbsolutePath();
            dataFolder = dataFolder.replaceAll("\\\\", "/");
            String file_name = sampleFile.getName(); // file.name
            String output_folder = outputDirectory.getAbsolutePath();
            output_folder = output_folder.replaceAll("\\\\", "/");
            String num_clusters;
            try {
                // " 12 " becomes "12"; a missing option or a value such as "12.5" throws, and the
                // method returns null.
                num_clusters = Integer.toString(Integer.parseInt(options.get("cluster").trim()));
            } catch (RuntimeException e) {
                return null;
            }
            dataFolder = escapeRString(dataFolder);
            file_name = escapeRString(file_name);
            output_folder = escapeRString(output_folder);
            reader = new BufferedReader(new FileReader(scriptFile));
            String templateLine = null;
            while ((templateLine = reader.readLine()) != null)
            // read the file line-by-line
            {
                String filledLine = templateLine.replace(FJ_DATA_FOLDER, dataFolder);
                filledLine = filledLine.replace(FJ_DATA_FILE_NAME, file_name);
                filledLine = filledLine.replace(FJ_OUTPUT_FOLDER, output_folder);
                filledLine = filledLine.replace(FJ_NUM_CLUSTERS, num_clusters);

                // The FJ_LIST line is not written; for pattern "FJ_PARAM_NAME" and parameters CD3
                // and CD4 the output is "CD3" ,"CD4" followed by a space and no newline, and an
                // empty list writes nothing.
                if (filledLine.contains(FJ_LIST)) {
                    String paramPattern = reader.readLine(); // must read one line for
                    // paramter string
                    int numParams = paramters.size();
                    for (int i = 0; i < numParams; i++) {
                        String paramEntry = paramPattern.replace(FJ_PARAM_NAME, escapeRString(paramters.get(i)));
                        writer.append(paramEntry).append(" ");
                        if (i != numParams - 1) {
                            writer.append(",");
                        }
                    }
                } else {
                    writer.append(filledLine).append('\n');
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } // File not found
        catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The reader is closed whether reading succeeded or not; a failed close is only
            // printed.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The directory is returned only as a non-null marker that the writer was filled.
        return outputDirectory;

    }

    /**
     * Escapes a value for use inside a quoted R string, for example CD4"x becomes CD4\"x; null
     * gives an empty string.
     */
    private static String escapeRString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '`': sb.append("\\`"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
