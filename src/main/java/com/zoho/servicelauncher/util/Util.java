package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * File helpers of the launcher tools: properties, text, wrapper.conf, YAML and XML files of the
 * installed server are read and changed in place. Key/value files are edited line by line, so
 * comments and the order of the other lines stay as they were.
 */
public class Util {

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
    private static String separator = File.separator;

    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private static final String ACCOUNTS_DATA_DIR = SERVER_HOME + separator + "conf" + separator + "Accounts" + separator + "data" + separator;
    private static final String ORG_XML = ACCOUNTS_DATA_DIR + "org.xml";
    private static final String APPS_XML = ACCOUNTS_DATA_DIR + "apps.xml";
    private static final String APP_ACCOUNTS_XML = ACCOUNTS_DATA_DIR + "appaccounts.xml";
    /** The tools that call updateDBParams run from &lt;server home&gt;/bin, as ChangeHostPort does. */
    private static final String DB_PARAMS_FILE = ".." + separator + "conf" + separator + "database_params.conf";
    private static final String REPORTS_APP_NAME = "ZohoReports";

    /**
     * A missing or unreadable file gives empty Properties.
     */
    public static Properties readPropertiesFile(String fileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read file : {0} : {1}", new Object[]{fileName, e.getMessage()});
        }
        return props;
    }

    /**
     * With overwrite the file is rewritten to hold exactly the given properties. Without it each
     * given key is set in place (or added at the end) and the other lines stay.
     */
    public static void writeIntoPropertyFile(String fileName, Properties props, boolean overwrite) {
        try {
            File file = new File(fileName);
            createParentDir(file);
            if (overwrite) {
                try (OutputStream out = new FileOutputStream(file)) {
                    props.store(out, null);
                }
            } else {
                List<String> lines = file.exists() ? readLines(file) : new ArrayList<>();
                for (String key : props.stringPropertyNames()) {
                    setKeyInLines(lines, key, escape(props.getProperty(key)));
                }
                writeLines(file, lines);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while writing file : " + fileName, e);
        }
    }

    /**
     * Sets key=value in a key/value file, adding the line when the key is not there yet.
     */
    public static void updateKeyValuePair(String fileName, String key, String value) throws IOException {
        File file = new File(fileName);
        List<String> lines = file.exists() ? readLines(file) : new ArrayList<>();
        setKeyInLines(lines, key, escape(value));
        createParentDir(file);
        writeLines(file, lines);
    }

    /**
     * Sets key=value in a wrapper.conf file, replacing the line of the key or adding one.
     */
    public static void updateWrapperConf(String fileName, String key, String value) throws IOException {
        File file = new File(fileName);
        List<String> lines = readLines(file);
        setKeyInLines(lines, key, value);
        writeLines(file, lines);
        LOGGER.log(Level.INFO, "{0} set to {1} in {2}", new Object[]{key, value, fileName});
    }

    public static void removePropFromPropertiesFile(String key, String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            LOGGER.log(Level.WARNING, "File : {0} does not exist", fileName);
            return;
        }
        List<String> lines = readLines(file);
        lines.removeIf(line -> key.equals(getKey(line)));
        writeLines(file, lines);
    }

    /**
     * The values of the source file are set into the target file; keys only in the target stay.
     */
    public static void mergePropertyFiles(String targetFile, String sourceFile) {
        writeIntoPropertyFile(targetFile, readPropertiesFile(sourceFile), false);
    }

    /**
     * Sets the key in every &lt;prefix&gt;*.properties file of the directory.
     */
    public static void writeIntoIAMLangFileGroup(String dirName, String filePrefix, String key, String value) throws IOException {
        File[] files = new File(dirName).listFiles((dir, name) -> name.startsWith(filePrefix) && name.endsWith(".properties"));
        if (files == null) {
            LOGGER.log(Level.WARNING, "Directory : {0} does not exist", dirName);
            return;
        }
        for (File langFile : files) {
            updateKeyValuePair(langFile.getPath(), key, value);
        }
    }

    /**
     * Reads a key=value text file as written by the installer and the update manager. Unlike a
     * properties file, backslashes are kept as they are (Windows paths), and the first '='
     * separates key and value.
     */
    public static Properties readTxtFile(String fileName) throws IOException {
        Properties props = new Properties();
        for (String line : readLines(new File(fileName))) {
            String trimmed = line.trim();
            int index = trimmed.indexOf('=');
            if (trimmed.startsWith("#") || index <= 0) {
                continue;
            }
            props.setProperty(trimmed.substring(0, index).trim(), trimmed.substring(index + 1).trim());
        }
        return props;
    }

    /**
     * Writes the properties as plain key=value lines, replacing the file.
     */
    public static void writeIntoTxtFile(Properties props, String fileName) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            lines.add(key + "=" + props.getProperty(key));
        }
        writeLines(new File(fileName), lines);
    }

    public static Map readConfYamlFile(String fileName) throws Exception {
        try (Reader reader = new FileReader(fileName)) {
            Map confMap = new Yaml().load(reader);
            return confMap != null ? confMap : new LinkedHashMap();
        }
    }

    public static void writeIntoConfYamlFile(Map confMap, String fileName) throws Exception {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(fileName)) {
            new Yaml(options).dump(confMap, writer);
        }
    }

    /**
     * Copies the file, creating the target's directories.
     */
    public static void copyFile(String sourceFile, String targetFile) throws IOException {
        File source = new File(sourceFile);
        if (!source.exists()) {
            throw new IOException("File does not exist : " + sourceFile);
        }
        File target = new File(targetFile);
        createParentDir(target);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists() && !file.delete()) {
            LOGGER.log(Level.WARNING, "Could not delete file : {0}", fileName);
        }
    }

    public static void createNewFile(String fileName) {
        try {
            File file = new File(fileName);
            createParentDir(file);
            file.createNewFile();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not create file : " + fileName, e);
        }
    }

    public static void appendLinesToFile(String fileName, String line) {
        try (Writer writer = new FileWriter(fileName, true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not append to file : " + fileName, e);
        }
    }

    /**
     * Replaces every match of the regular expression in the file. A missing file is logged and
     * left alone.
     */
    public static void findAndReplaceInFile(String fileName, String regex, String replacement) {
        File file = new File(fileName);
        if (!file.exists()) {
            LOGGER.log(Level.WARNING, "File : {0} does not exist", fileName);
            return;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            String replaced = Pattern.compile(regex).matcher(content).replaceAll(Matcher.quoteReplacement(replacement));
            Files.write(file.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not update file : " + fileName, e);
        }
    }

    public static void mergeFiles(String targetFile, String sourceFile) {
        mergeFiles(targetFile, sourceFile, false);
    }

    /**
     * Appends the content of the source file to the target file, so the source's rules come
     * last and win. With once, a target that already holds the source content is left alone.
     */
    public static void mergeFiles(String targetFile, String sourceFile, boolean once) {
        try {
            String source = new String(Files.readAllBytes(new File(sourceFile).toPath()), StandardCharsets.UTF_8);
            File target = new File(targetFile);
            String content = target.exists() ? new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8) : "";
            if (once && content.contains(source)) {
                return;
            }
            createParentDir(target);
            try (Writer writer = new FileWriter(target, true)) {
                writer.write(System.lineSeparator() + source);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not merge file : " + sourceFile + " into " + targetFile, e);
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not get the host name : {0}", e.getMessage());
            return "localhost";
        }
    }

    /**
     * Sets the port of the Connector elements of server.xml: https (scheme="https" or
     * SSLEnabled="true") ones get the HTTPS port, the others the HTTP port and the HTTPS port as
     * their redirect port.
     */
    public static void updateServerXml(String fileName, String httpsPort, String httpPort) throws Exception {
        Document doc = parseXml(fileName);
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            if ("https".equals(connector.getAttribute("scheme")) || "true".equals(connector.getAttribute("SSLEnabled"))) {
                connector.setAttribute("port", httpsPort);
            } else {
                connector.setAttribute("port", httpPort);
                connector.setAttribute("redirectPort", httpsPort);
            }
        }
        saveXml(doc, fileName);
        LOGGER.log(Level.INFO, "Ports {0} (https) and {1} (http) set in {2}", new Object[]{httpsPort, httpPort, fileName});
    }

    /**
     * On every &lt;tag&gt; element whose keyAttr is keyValue, sets attr to value. A missing file is
     * logged and left alone.
     */
    public static void updatePropInXMLFile(String fileName, String tag, String keyAttr, String keyValue, String attr, String value) {
        if (!new File(fileName).exists()) {
            LOGGER.log(Level.WARNING, "File : {0} does not exist", fileName);
            return;
        }
        try {
            Document doc = parseXml(fileName);
            NodeList nodes = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (keyValue.equals(element.getAttribute(keyAttr))) {
                    element.setAttribute(attr, value);
                }
            }
            saveXml(doc, fileName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not update file : " + fileName, e);
        }
    }

    /**
     * Points the url of database_params.conf (jdbc:...//host:port/db) at the given port.
     */
    public static void updateDBParams(String dbPort) throws IOException {
        File file = new File(DB_PARAMS_FILE);
        List<String> lines = readLines(file);
        for (int i = 0; i < lines.size(); i++) {
            if ("url".equals(getKey(lines.get(i)))) {
                lines.set(i, lines.get(i).replaceFirst("//([^:/]+):\\d+/", "//$1:" + dbPort + "/"));
            }
        }
        writeLines(file, lines);
    }

    /**
     * Makes the install's user (static.user.name of install.txt, with the given mail id) a super
     * admin of the install's org (static.org.name) in the accounts data file org.xml.
     */
    public static void addDefaultUsersInOrgXml(String emailId) throws Exception {
        Document doc = parseXml(ORG_XML);
        Element org = getOrAddChild(doc, doc.getDocumentElement(), "Org", "name", InstallTxt.getProp("static.org.name"));
        Element user = getOrAddChild(doc, org, "User", "emailid", emailId);
        user.setAttribute("name", InstallTxt.getProp("static.user.name"));
        user.setAttribute("role", "SuperAdmin");
        saveXml(doc, ORG_XML);
    }

    /**
     * Points the AaaServer app of the accounts data file apps.xml at the IAM of this install.
     */
    public static void updateConfigInAaaServerApp() throws Exception {
        Document doc = parseXml(APPS_XML);
        Element app = getOrAddChild(doc, doc.getDocumentElement(), "App", "name", "AaaServer");
        app.setAttribute("url", "https://localhost:" + InstallTxt.getProp("reports.https.port") + "/iam");
        saveXml(doc, APPS_XML);
    }

    /**
     * Gives the install's org an account of the reports app in the accounts data file
     * appaccounts.xml.
     */
    public static void addAppInAppAccounts() throws Exception {
        Document doc = parseXml(APP_ACCOUNTS_XML);
        Element account = getOrAddChild(doc, doc.getDocumentElement(), "AppAccount", "appname", REPORTS_APP_NAME);
        account.setAttribute("orgname", InstallTxt.getProp("static.org.name"));
        saveXml(doc, APP_ACCOUNTS_XML);
    }

    private static Element getOrAddChild(Document doc, Element parent, String tag, String keyAttr, String keyValue) {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (element.getParentNode() == parent && element.getAttribute(keyAttr).equals(keyValue)) {
                return element;
            }
        }
        Element element = doc.createElement(tag);
        element.setAttribute(keyAttr, keyValue);
        parent.appendChild(element);
        return element;
    }

    private static Document parseXml(String fileName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new File(fileName));
    }

    private static void saveXml(Document doc, String fileName) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream out = new FileOutputStream(fileName)) {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    private static String getKey(String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        Matcher m = Pattern.compile("^([^=:\\s]+)\\s*[=:]").matcher(trimmed);
        return m.find() ? m.group(1) : null;
    }

    private static void setKeyInLines(List<String> lines, String key, String value) {
        for (int i = 0; i < lines.size(); i++) {
            if (key.equals(getKey(lines.get(i)))) {
                lines.set(i, key + "=" + value);
                return;
            }
        }
        lines.add(key + "=" + value);
    }

    /**
     * Escapes a value for a properties file: backslashes, and characters beyond Latin-1 as \\uXXXX.
     */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c > 0xff) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static List<String> readLines(File file) throws IOException {
        return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
    }

    private static void writeLines(File file, List<String> lines) throws IOException {
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    private static void createParentDir(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
