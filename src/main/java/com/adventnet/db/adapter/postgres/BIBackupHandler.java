/*
 * Backs up a PostgreSQL-based deployment into one zip. The zip holds configuration files, logo and
 * dashboard images, the masterIV and masterKey files, and the table data and schema of the reports
 * database; when IS_MULTIDB is set it also holds the accounts database. doTableBackup creates a
 * working folder named after the zip, copies the files into it, then calls performDBBackup, which
 * runs preDBBackup once per database. preDBBackup builds a DataSource, gets an ordered table list
 * from getTableNamesForBackUp and hands it to performBackup. performBackup streams each table's
 * rows with COPY, batches tables into schema-only pg_dump runs, splits the schema with
 * sqlFileParser and dumps owned sequences with backupSequences. The instance fields tableIndex and
 * backupRestoreProps carry state across both passes until backuprestore.conf is written, and then
 * the folder is zipped and deleted.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.cp.WrappedConnection;
import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.fkgraph.HierarchyProcessor;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.zoho.db.onpremise.tools.sif.ZipTool;
import com.zoho.conf.Configuration;
import com.zoho.cp.LogicalConnection;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimetypesFileTypeMap;
import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class BIBackupHandler extends PostgresBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(BIBackupHandler.class.getName());

    /**
     * Running counter for the table<N> keys put into backupRestoreProps; it is not reset between
     * the reports and accounts passes, so with 40 reports tables the reports keys run table0 to
     * table39 and the accounts keys start at table40.
     */
    int tableIndex = 0;

    /**
     * Read once per instance; any value other than a case-insensitive "true" leaves only the
     * reports database in the backup.
     */
    private boolean is_multiDB = Boolean.parseBoolean(System.getProperty("IS_MULTIDB", "false"));

    /**
     * Connection settings file for the reports database, read through getDataSourceForDb; being
     * static, it is resolved from server.home once, when the class loads.
     */
    private static String reportsDBParamsFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";

    /**
     * Settings file for the accounts database under server.home/accounts/conf, used only when
     * is_multiDB is true.
     */
    private static String accountsDBParamsFile = System.getProperty("server.home") + File.separator + "accounts" + File.separator + "conf" + File.separator + "database_params.conf";

    private String serverHome = System.getProperty("server.home");

    /**
     * Folder holding the two rebranding logos that performBackupForFiles re-encodes into
     * logoImages.
     */
    private String rebrandlogosPath = serverHome + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "themes" + File.separator + "common" + File.separator + "images";

    private String reportsRoot = serverHome + File.separator + "webapps" + File.separator + "ROOT";

    private String zlogoIam = serverHome + File.separator + "webapps" + File.separator + "iam" + File.separator + "images" + File.separator + "zlogo.png";

    private String reportsConf = serverHome + File.separator + "conf";

    private String onpremiseConfig = reportsConf + File.separator + "onpremise_configurations.yml";

    /**
     * masterIV and masterKey are resolved against the parent of the working directory (user.dir),
     * not server.home, and are copied byte for byte into earFiles.
     */
    private String masterIV = System.getProperty("user.dir") + File.separator + ".." + File.separator + "masterIV";

    private String masterKey = System.getProperty("user.dir") + File.separator + ".." + File.separator + "masterKey";

    /**
     * Collects the table<N> entries of every performBackup call on this instance and is written
     * out as backuprestore.conf at the end of performDBBackup; nothing in this class clears it.
     */
    private Properties backupRestoreProps = new Properties();

    /**
     * A BackupRestoreException raised inside the main try deletes the working folder, sends
     * BACKUP_PROCESS_FAILED and is rethrown. A handler returning a null version, or an aborted
     * run, instead returns a result marked BACKUP_PROCESS_TERMINATED without throwing. On success
     * the result carries size, end time, duration and BACKUP_SUCCESSFULLY_COMPLETED.
     */
    @Override
    protected BackupResult doTableBackup(final BackupDBParams params) throws BackupRestoreException {

        LOGGER.log(Level.INFO, "Entered doTableBackup :: [{0}]", new Object[] {params});

        /*
         * The return value of this method
         */
        BackupResult backupResult = null;

        /*
         * The notification object carrying the backup status.
         */
        final BackupStatus backupStatus = getBackupStatus(params);

        String backupDir = null;
        try {
            // The canonical path fixes one absolute location for the working folder and the zip; a
            // failure here happens before any folder exists, so nothing needs removing.
            backupDir = params.backupFolder.getCanonicalPath();
            backupResult = new BackupResult(params.zipFileName, params.backupFolder.getCanonicalPath());
        } catch (final IOException pathEx) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_FETCHING_BACKUP_DIRECTORY_PATH, pathEx);
        }
        backupResult.setBackupMode(params.backupMode);
        backupResult.setBackupContentType(params.backupContentType);

        String backupFile = params.zipFileName;

        // An absent or empty name is replaced by getBackUpFileName and given a .zip suffix, so the
        // extension stripping below has a dot to cut at.
        if (backupFile == null || backupFile.equals("")) {
            backupFile = getBackUpFileName(backupFile);

            // Need .zip extension to the file
            backupFile = backupFile + ".zip";
        }

        // Everything from the last dot is dropped, e.g. "bk_1.zip" gives the working folder
        // <backupDir>/bk_1, next to which bk_1.zip is expected.
        final String backupFileName = backupFile.substring(0, backupFile.lastIndexOf("."));
        final String path = backupDir + File.separator + backupFileName;

        try {
            final String pgDumpPath = Configuration.getString("db.home") + "/bin/pg_dump";

            if (!checkBinaryForTableBackup()) {
                LOGGER.log(Level.SEVERE, "{0} is not bundled with the database.", pgDumpPath);
                throw new BackupRestoreException(BackupErrors.DUMP_BINARY_NOT_FOUND);
            }

            final File file = new File(path);

            final File zipFile = new File(path + ".zip");

            // An existing zip, file or folder with the same name is treated as a backup already
            // running and raised as ALREADY_BACKUP_RUNNING.
            if (zipFile.exists() || file.exists() || file.isDirectory()) {
                LOGGER.log(Level.INFO, "Already a file/directory with this name [{0}] is found. Take the backup after a minute.", path);
                throw new BackupRestoreException(BackupErrors.ALREADY_BACKUP_RUNNING);
            }

            // Everything of this run (version.conf, copied files, table data, schema files) is
            // written into this folder, which the finally after zipping and the catch at the end
            // delete.
            file.mkdirs();

            // Write version to a properties file if the user has defined a
            // handler.
            if (backupRestoreHandler != null) {
                // A handler with no version ends the run as terminated; the return is inside the
                // try, so no failure notification is sent.
                final String version = backupRestoreHandler.getCurrentVersion();
                if (version == null) {
                    LOGGER.severe("Current version cannot be null. Provide proper version.");
                    backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                    return backupResult;
                }
                final Properties versionProp = new Properties();
                versionProp.put("handler", backupRestoreHandler.getClass().getName());
                versionProp.put("version", version);
                try {
                    FileUtils.writeToFile(new File(path + File.separator + "version.conf"), versionProp, "version properties");
                } catch (final IOException versionEx) {
                    throw new BackupRestoreException(BackupErrors.PROBLEM_WRITING_VERSION_PROPERTIES, versionEx);
                }
            }

            // Checked after the folder exists, so an abort here removes the folder and reports
            // termination instead of failure.
            if (!backupDBInProgress) {
                if (BackupDB.SHOW_STATUS) {
                    ConsoleOut.println("backupDB is aborted" + path);
                }
                LOGGER.log(Level.SEVERE, "backupDB is aborted" + path);
                FileUtils.deleteDir(path);
                sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_TERMINATED);
                return backupResult;
            }
            ConsoleOut.println("backup files started------");
            // performBackupForFiles swallows its own errors, so a missing configuration file or
            // image never stops the database backup that follows.
            performBackupForFiles(backupDir, backupFileName);

            performDBBackup(path, params, backupResult);

            try {
                sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.GOING_TO_CREATE_BACKUPZIP);
                // The working folder is deleted in finally whether zipping succeeds or fails,
                // leaving only the zip on success.
                ZipTool.zipFilesOfTemp(path);

                // Sending backup status completed after backupzip created
                sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUPZIP_CREATION_COMPLETED);

            } catch (final Exception zipEx) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, zipEx);
            } finally {
                FileUtils.deleteDir(path);
            }

            LOGGER.log(Level.INFO, "Backup File {0}", (path + ".zip"));

            // The size is read from backupFile, which holds the generated name when
            // params.zipFileName was null or empty.
            params.backupSize = new File(params.backupFolder, backupFile).length();
            // calculateDuration uses the start time that performBackup sets at the start of each
            // database pass, so with two databases the duration runs from the accounts pass to the
            // end of zipping.
            params.backupEndTime = System.currentTimeMillis();

            backupResult.setBackupSize(params.backupSize);
            backupResult.setEndTime(params.backupEndTime);
            backupResult.calculateDuration();

            backupResult.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
            backupStatus.setBackupEndTime(params.backupEndTime);
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);

            LOGGER.log(Level.INFO, "Exiting doTableBackup with backupResult :: {0}", new Object[] {backupResult});

            return backupResult;
        } catch (final BackupRestoreException restoreEx) {
            FileUtils.deleteDir(path);
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED);
            backupResult.setBackupStatus(backupStatus.getStatus());
            throw restoreEx;
        }

    }

    /**
     * Backs up reports, then optionally accounts, into the same folder, so both passes append to
     * the same table_create.sql and table_constrains.sql and share backupRestoreProps. For
     * accounts it also writes accountsdb.meta, the XML of getAccountsMetaData read over a separate
     * connection closed in finally. backuprestore.conf is written last, so it lists the tables of
     * both passes. IOExceptions become PROBLEM_GENERATING_BACKUPRESTORE_PROPS; any other exception
     * is rewrapped with a generic message.
     */
    private void performDBBackup(final String path, final BackupDBParams params, final BackupResult backupResult) throws BackupRestoreException {
        try {
            Properties zreportProps = new Properties();
            preDBBackup("reports", path, params, backupResult, zreportProps);

            if (is_multiDB) {
                Properties accountsDbProps = new Properties();
                preDBBackup("accounts", path, params, backupResult, accountsDbProps);
                DataSource accountsDataSource = getDataSourceForDb(accountsDBParamsFile, accountsDbProps);

                // Reset only after the accounts pass, so the next run on this instance numbers its
                // keys from table0 again.
                tableIndex = 0;
                Connection connection = accountsDataSource.getConnection();
                try {
                    Do2XmlConverter.transform(getAccountsMetaData(connection), path + File.separator + "accountsdb.meta");
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }

            FileUtils.writeToFile(new File(path + File.separator + "backuprestore.conf"), backupRestoreProps, "Backup Tables");

        } catch (IOException ioEx) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_GENERATING_BACKUPRESTORE_PROPS, ioEx);
        } catch (Exception ex) {
            throw new BackupRestoreException("Problem while backing up database", ex);
        }
    }

    /**
     * Prepares one database pass. "reports" selects the reports params file and all applications'
     * tables, and SeqGenState gets no row filter. Any other name selects the accounts file and
     * only the Accounts application's tables plus SeqGenState, filtered to IAM% rows.
     * getDataSourceForDb fills dbProps, whose url then yields the DBName given to pg_dump.
     */
    private void preDBBackup(String moduleName, final String path, final BackupDBParams params, final BackupResult backupResult, Properties dbProps) throws BackupRestoreException, Exception {

        LOGGER.info("About to perform backup of module : " + moduleName);

        String dbParamsFile = moduleName.equals("reports") ? reportsDBParamsFile : accountsDBParamsFile;

        final String moduleToInclude = moduleName.equals("reports") ? null : "Accounts";
        boolean seqGencriteria = moduleName.equals("reports") ? false : true;
        BackupStatus backupStatus = getBackupStatus(params);
        DataSource dataSource = getDataSourceForDb(dbParamsFile, dbProps);
        final List<String> tableList = getTableNamesForBackUp(dataSource, moduleToInclude);
        final String dbName = ((String) dbAdapter.splitConnectionURL(dbProps.getProperty("url")).get("DBName"));

        performBackup(path, params, backupStatus, backupResult, dataSource, tableList, dbName, seqGencriteria);
        LOGGER.info("DBNAME FOR " + moduleName + " : " + dbName);
    }

    /**
     * Copies non-database files into the confFiles, logoImages, earFiles and dashboardimages
     * folders inside the working folder. Each group is copied only when its mkdir returns true,
     * meaning the subfolder was just created. Any exception is logged and swallowed, and the first
     * one skips every copy after it in this method; image failures do not count, since copyImgFile
     * handles those itself.
     */
    private void performBackupForFiles(final String backupDir, final String backupFile) {

        String path = backupDir + File.separator + backupFile;
        try {
            String confFileDir = new File(path).getCanonicalPath() + File.separator + "confFiles";
            String logoImgDir = new File(path).getCanonicalPath() + File.separator + "logoImages";
            String earFileDir = new File(path).getCanonicalPath() + File.separator + "earFiles";
            boolean isconfExist = new File(path + File.separator + "confFiles").mkdir();
            boolean isLogoDirExist = new File(path + File.separator + "logoImages").mkdir();
            boolean isEARFileExist = new File(path + File.separator + "earFiles").mkdir();
            LOGGER.info("" + isconfExist);
            LOGGER.info("" + isLogoDirExist);
            if (isconfExist) {
                copyFile((reportsConf + File.separator + "app.properties"), (confFileDir + File.separator + "app.properties"));

                copyFile((reportsConf + File.separator + "domain" + File.separator + "zadomain.properties"), (confFileDir + File.separator + "zadomain.properties"));

                copyFile(onpremiseConfig, (confFileDir + File.separator + "onpremise_configurations.yml"));
            }
            if (isLogoDirExist) {
                // Images go through copyImgFile, which decodes and re-encodes instead of copying
                // bytes, so an unreadable image is logged and skipped without ending this method.
                copyImgFile(new File(rebrandlogosPath + File.separator + "Rebrandzdblogo.png"), new File(logoImgDir + File.separator + "Rebrandzdblogo.png"), "PNG");

                copyImgFile(new File(rebrandlogosPath + File.separator + "prodlogo.png"), new File(logoImgDir + File.separator + "prodlogo.png"), "PNG");

                copyImgFile(new File(reportsRoot + File.separator + "serverimages" + File.separator + "poweredbylogoforOP.gif"), new File(logoImgDir + File.separator + "poweredbylogoforOP.gif"), "GIF");

                copyImgFile(new File(zlogoIam), new File(logoImgDir + File.separator + "zlogo.png"), "png");
            }
            if (isEARFileExist) {
                copyFile(masterIV, (earFileDir + File.separator + "masterIV"));

                copyFile(masterKey, (earFileDir + File.separator + "masterKey"));
            }
            // Only the files directly in this folder are copied, each re-encoded as an image in
            // the format named by its extension.
            String srcFolder = reportsRoot + File.separator + "zrop" + File.separator + "images" + File.separator + "dashboardimages";

            String destFolder = new File(path).getCanonicalPath() + File.separator + "dashboardimages";
            LOGGER.info("srcFolder ::" + srcFolder);
            LOGGER.info("destFolder ::" + destFolder);
            copyDirectory(srcFolder, destFolder);
            ConsoleOut.println("backup files completed------");
        } catch (Exception ex) {
            LOGGER.info("Problem while copying file find the trace below.." + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Copies only when the source is an existing directory and the destination did not exist yet,
     * since mkdir returns false otherwise. The format is the text after the last dot, e.g.
     * "chart1.png" gives "png"; a name without a dot yields the whole name, as lastIndexOf returns
     * -1. Entries that are not decodable images, subfolders included, fail inside copyImgFile, are
     * logged, and the loop goes on.
     */
    private void copyDirectory(String srcDir, String destDir) {
        LOGGER.info(srcDir);
        File fsrc = new File(srcDir);
        File fdest = new File(destDir);

        if (fsrc.isDirectory() && fsrc.exists()) {

            boolean mkdir = fdest.mkdir();
            if (mkdir) {
                for (File singleFile : fsrc.listFiles()) {
                    new MimetypesFileTypeMap().getContentType(singleFile);
                    String srcFileName = singleFile.getName();
                    String fileFormat = srcFileName.substring(srcFileName.lastIndexOf(".") + 1);
                    File actSrcFile = new File(srcDir + File.separator + srcFileName);
                    File actDestFile = new File(destDir + File.separator + srcFileName);
                    try {
                        copyImgFile(actSrcFile, actDestFile, fileFormat);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * The copy is a freshly written file in fileFormat, not a byte-identical one. A null decode
     * result (no reader for the content) becomes an IOException and, like read and write errors,
     * is logged and swallowed here; only a failing close of the input stream reaches the caller.
     */
    private void copyImgFile(File srcFile, File destFile, String fileFormat) throws IOException {

        FileInputStream srcStream = null;
        try {
            srcStream = new FileInputStream(srcFile);
            BufferedImage image = ImageIO.read(srcStream);
            if (image == null) {
                throw new IOException("Unable to decode image " + srcFile.getPath());
            }
            String destPath = destFile.getPath();
            ImageIO.write(image, fileFormat, new File(destPath));
            LOGGER.log(Level.INFO, "FILE COPIED FROM " + srcFile.getPath() + " TO " + destFile.getPath());
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, "FILE COPIED FROM " + srcFile.getName() + " TO " + destFile.getName() + "failed");
            ex.printStackTrace();
        } finally {
            if (srcStream != null) {
                srcStream.close();
            }
        }

    }

    /**
     * A byte-for-byte copy; a missing source is skipped without error. Files.copy gets no options,
     * so an existing target throws FileAlreadyExistsException to the caller.
     */
    private void copyFile(String src, String dest) throws IOException {

        Path source = Paths.get(src);
        Path target = Paths.get(dest);
        if (new File(src).exists()) {
            Files.copy(source, target);
        }
        LOGGER.log(Level.INFO, "FILE COPIED FROM " + src + " TO " + dest);

    }

    /**
     * Case-insensitive linear search used by sqlFileParser to match a sequence's owner table, e.g.
     * "accounts" matches "Accounts"; an empty array gives false.
     */
    protected boolean contains(final String[] tableNames, final String tableNameToSearch) {
        for (final String tableName : tableNames) {
            if (tableName.equalsIgnoreCase(tableNameToSearch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every table's rows and collects its schema for one database. Rows go out through
     * CopyManager on the physical connection under the pooled one, while pg_dump runs use
     * dbAdapter.getDBProps(), not the dataSource passed in. Tables join a schema-only pg_dump
     * command, handed to createSchemaForBackup with a new serial every 100 tables and after the
     * last one. Afterwards sqlFileParser reads schema0.sql up to schema<fileSerial-1>.sql, and any
     * collected sequence names are dumped and cleared.
     */
    private void performBackup(final String path, final BackupDBParams params, final BackupStatus backupStatus, final BackupResult backupResult, DataSource dataSource,
        List tableList, final String dbName, Boolean seqGencriteria) throws BackupRestoreException {
        LOGGER.info("Started performbackup for db " + dbName);
        String pgDumpPath = Configuration.getString("db.home") + "/bin/pg_dump";
        final File file = new File(path);

        boolean isWindows = OSCheckUtil.isWindows(OS);

        Connection conn = null;
        Statement s = null;
        try {
            conn = dataSource.getConnection();
            s = conn.createStatement();

            LOGGER.log(Level.INFO, "Backup DB started...");
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.println("Backup DB started...");
            }
            // Unless backups are script driven, startBackup here and stopBackup in finally bracket
            // the run on the same statement.
            if (!BackupDB.BACKUP_DB_USING_SCRIPTS) {
                startBackup(s, params.zipFileName);
            }
            String[] tableNames = (String[]) tableList.toArray(new String[0]);
            Properties properties = dbAdapter.getDBProps();
            String username = properties.getProperty("username");
            // The password defaults to empty and reaches pg_dump only through the PGPASSWORD
            // environment entry; -w below stops pg_dump from prompting.
            String password = properties.getProperty("password", "");
            String url = properties.getProperty("url");
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            String hostName = (String) properties.get("Server");
            Integer port = (Integer) properties.get("Port");
            int index = 0;// number of tables processed so far
            int fileSerial = 0;// output file serial no
            Properties envProp = new Properties();
            envProp.setProperty("PGPASSWORD", password);
            BaseConnection baseConnection = null;
            // CopyManager needs the driver's BaseConnection, so the pool layers are peeled off: a
            // WrappedConnection yields its first logical connection, otherwise the connection
            // itself is cast to LogicalConnection. Any other type fails with a ClassCastException,
            // which none of the catches below handle.
            if (conn instanceof WrappedConnection) {
                LogicalConnection logicalConnection =  (LogicalConnection) ((WrappedConnection) conn).getConnection(0);
                baseConnection = (BaseConnection) logicalConnection.getPhysicalConnection();
            } else {
                LogicalConnection logicalConnection =  (LogicalConnection) conn;
                baseConnection = (BaseConnection) logicalConnection.getPhysicalConnection();
            }
            CopyManager copyManager = new CopyManager(baseConnection);
            List<String> dumpcmd = new ArrayList<String>();
            List<String> srccmd = null;
            boolean flag = false;
            dumpcmd.add(pgDumpPath);
            dumpcmd.add("-U" + username);
            // A literal localhost is replaced by the address from
            // dbInitializer.getHostAddressName; any other host name is passed unchanged.
            if (!hostName.equals("localhost")) {
                dumpcmd.add("-h");
                dumpcmd.add(hostName);
            } else {
                String hostAddress = dbInitializer.getHostAddressName(hostName);
                LOGGER.log(Level.INFO, "hostAddress of localhost is {0}", new Object[] {hostAddress});
                dumpcmd.add("-h");
                dumpcmd.add(hostAddress);
            }
            dumpcmd.add("--port=" + port);
            dumpcmd.add("-w");
            // -s makes pg_dump emit schema only, since row data comes from COPY; srccmd keeps this
            // base command so each batch starts without the previous batch's -t options.
            dumpcmd.add("-s");
            srccmd = new ArrayList<String>(dumpcmd);
            OutputStreamWriter fWriter = null;
            sendBackupStatusNotification(backupStatus, BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_STARTED);
            backupResult.setStartTime(System.currentTimeMillis());
            for (String tableName : tableNames) {
                // flag is set right after a batch is handed to createSchemaForBackup, so the table
                // after a batch boundary begins a fresh command.
                if (flag) {
                    dumpcmd = new ArrayList<String>(srccmd);
                    flag = false;
                }
                try {
                    // The file is opened in append mode, so if a <table>.txt of the same name
                    // already exists, the new rows are added after its content.
                    fWriter = new OutputStreamWriter(new FileOutputStream(new File(path + File.separator + tableName + ".txt"), true), StandardCharsets.UTF_8);
                    String dbSpecificTableName = sqlGenerator.getDBSpecificTableName(tableName);
                    // The condition reduces to isWindows && (auto-quote enabled || the DB-specific
                    // name differs from the logical one). Then the name is wrapped in
                    // backslash-escaped quotes, e.g. Foo becomes \"Foo\", which pg_dump is meant
                    // to receive as a quoted, case-sensitive identifier. Otherwise, and on every
                    // other system, it is passed bare.
                    String quotedTableName = (isWindows && (!isWindows || ((PostgresDBAdapter) dbAdapter).getIsAutoQuoteEnabled() || !dbSpecificTableName.equals(tableName))) ? ("\\\""
                        + dbSpecificTableName + "\\\"") :
                        dbSpecificTableName;
                    // In the accounts pass SeqGenState is copied with only its IAM% rows and is
                    // left out of both the pg_dump table list and backupRestoreProps; when
                    // seqGencriteria is false it takes the normal branch.
                    if (seqGencriteria && dbSpecificTableName.equalsIgnoreCase("SeqGenState")) {
                        copyManager.copyOut("COPY (SELECT * FROM " + dbSpecificTableName + " WHERE SEQNAME LIKE 'IAM%') TO STDOUT;", fWriter);
                    } else {
                        dumpcmd.add("-t");
                        dumpcmd.add(quotedTableName);
                        copyManager.copyOut("COPY " + dbSpecificTableName + " TO STDOUT;", fWriter);
                        // The key number comes from the instance-wide tableIndex, not from index,
                        // so numbering continues across both database passes.
                        backupRestoreProps.put("table" + tableIndex++, dbSpecificTableName);
                    }
                    LOGGER.log(Level.INFO, "Backup table name :: " + tableName);
                    if (BackupDB.SHOW_STATUS) {
                        ConsoleOut.println("Backup table name :: " + tableName);
                    }
                    // index counts the tables copied in this pass, the filtered SeqGenState
                    // included, and drives the batching below.
                    index++;
                } finally {
                    try {
                        if (fWriter != null) {
                            fWriter.close();
                        }
                    } catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
                // With 250 tables, createSchemaForBackup runs after tables 100, 200 and 250 with
                // serials 0, 1 and 2, leaving fileSerial at 3 for the parsing loop.
                if (index % 100 == 0 || tableNames.length == index) {
                    createSchemaForBackup(dumpcmd, file, dbName, envProp, fileSerial);
                    fileSerial++;
                    flag = true;
                }
            }
            // With an empty table list the loop above never runs, fileSerial stays 0 and no schema
            // file is parsed.
            for (int i = 0; i < fileSerial; i++) {
                sqlFileParser(path, "schema" + i + ".sql", tableList);
            }
            // Clearing after the dump keeps the accounts pass from dumping the reports sequences a
            // second time.
            if (sequenceNames.size() != 0) {
                backupSequences(pgDumpPath, path, properties, sequenceNames, dbName);
                sequenceNames.clear();
            }
        } catch (IOException ioEx) {
            LOGGER.log(Level.SEVERE, "Problem while writing spec.xml or backuprestore.conf");
            throw new BackupRestoreException(BackupErrors.PROBLEM_GENERATING_BACKUPRESTORE_PROPS, ioEx);
        } catch (SQLException sqlEx) {
            LOGGER.log(Level.SEVERE, "Unable to retrieve tables from DB");
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.println("Unable to retrieve tables from DB");
            }
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_EXECUTING_COMMAND, sqlEx);
        } finally {
            if (!BackupDB.BACKUP_DB_USING_SCRIPTS) {
                stopBackup(s);
            }
            if (s != null) {
                try {
                    s.close();
                } catch (Exception stmtEx) {
                    stmtEx.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception connEx) {
                    connEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists the tables whose TableDetails row has createtable true, for every application when
     * moduleToInlude is null, or else only for the named one, with SeqGenState appended. The names
     * are regrouped through HierarchyProcessor, levels 1 to getTotalLevels(), and that order is
     * the order in which performBackup copies and batches them. Any failure, in the query or the
     * hierarchy, becomes PROBLEM_FETCHING_TABLE_NAMES.
     */
    public List<String> getTableNamesForBackUp(DataSource datasource, final String moduleToInlude) throws BackupRestoreException {
        List<String> listOfTables = new ArrayList<String>();
        String getTbleQuery = null;
        if (moduleToInlude != null) {
            getTbleQuery = "select table_name from sb_applications sb inner join tabledetails tbl on tbl.appl_id = sb.appl_id where createtable is true and sb.appl_name ='" + moduleToInlude + "'";
        } else {
            getTbleQuery = "select table_name from sb_applications sb inner join tabledetails tbl on tbl.appl_id = sb.appl_id where createtable is true";
        }
        try {
            Connection conAcc = datasource.getConnection();
            try {
                // The DataSet and the connection are closed in nested finally blocks, so a failure
                // while reading rows still releases both.
                DataSet ds = RelationalAPI.getInstance().executeQuery(getTbleQuery, conAcc);
                try {

                    while (ds.next()) {
                        listOfTables.add(ds.getAsString(1));
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            } finally {
                if (conAcc != null) {
                    conAcc.close();
                }
            }
        } catch (Exception fetchEx) {
            LOGGER.log(Level.SEVERE, "Problem while fetching accounts tables", fetchEx);
            throw new BackupRestoreException(BackupErrors.PROBLEM_FETCHING_TABLE_NAMES, fetchEx);
        }

        if (moduleToInlude != null) {
            // backup sequenceDetails
            listOfTables.add("SeqGenState");
        }

        try {
            HierarchyProcessor hp = new HierarchyProcessor(listOfTables, datasource, dbAdapter);
            int levels = hp.getTotalLevels();
            List<String> newTableList = new ArrayList<String>();
            for (int i = 1; i <= levels; i++) {
                LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}", new Object[] {i});
                newTableList.addAll(hp.getLevel(i));
            }
            return newTableList;
        } catch (Exception hierarchyEx) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_FETCHING_TABLE_NAMES, hierarchyEx);
        }
    }

    /**
     * Splits one pg_dump schema file into table_create.sql (CREATE TABLE and CREATE SEQUENCE) and
     * table_constrains.sql (ALTER TABLE, CREATE INDEX and owned ALTER SEQUENCE). Both outputs are
     * opened for appending, so successive batches and both database passes build up in the same
     * two files. The source schema file is deleted in finally whether or not parsing succeeded.
     */
    protected void sqlFileParser(final String path, final String fileName, List<String> tableList) throws BackupRestoreException {
        BufferedReader sqlReader = null; // To get statements from the schema file
        BufferedWriter ddlWriter = null; // To write Create Table statements
        BufferedWriter constraintWriter = null;// To write Constraints
        // stmtType records which output the last statement start went to (0 none, 1 create file, 2
        // constraint file); lines that start no statement, such as the column lines of a
        // multi-line CREATE TABLE, follow it.
        byte stmtType = 0;
        String[] tablelist = tableList.toArray(new String[0]);
        try {
            File createTableFile = new File(path + File.separator + "table_create.sql");
            File constraintsFile = new File(path + File.separator + "table_constrains.sql");
            String str = "";// To store the statement temporarily.
            sqlReader = new BufferedReader(new FileReader(new File(path + File.separator + fileName)));
            if (createTableFile.exists()) {
                ddlWriter = new BufferedWriter(new FileWriter(createTableFile, true));
            } else {
                ddlWriter = new BufferedWriter(new FileWriter(createTableFile));
            }
            if (constraintsFile.exists()) {
                constraintWriter = new BufferedWriter(new FileWriter(constraintsFile, true));
            } else {
                constraintWriter = new BufferedWriter(new FileWriter(constraintsFile));
            }
            while ((str = sqlReader.readLine()) != null) {
                if (str.startsWith("--")) { // Statement starts with -- indicates that it is a comment, so it will be skipped
                    continue;
                }
                // SET lines are copied into both outputs and do not change stmtType.
                if (str.startsWith("SET")) {
                    writeToStream(ddlWriter, str);
                    writeToStream(constraintWriter, str);
                } else {
                    if (str.startsWith("CREATE TABLE") || str.startsWith("CREATE SEQUENCE")) {
                        writeToStream(ddlWriter, str);
                        stmtType = 1;
                        continue;
                    }
                    if (str.startsWith("ALTER TABLE") || str.startsWith("CREATE INDEX")) {
                        writeToStream(constraintWriter, str);
                        stmtType = 2;
                        continue;
                    }
                    // Example: "ALTER SEQUENCE a_id_seq OWNED BY a.id;" gives the table a (between
                    // OWNED BY and the last dot) and the sequence a_id_seq (between SEQUENCE and
                    // OWNED BY). Only sequences owned by a listed table are recorded for
                    // backupSequences; for any other owner the line falls through and is written
                    // according to stmtType.
                    if (str.startsWith("ALTER SEQUENCE")) {
                        String tableName = str.substring(str.lastIndexOf("OWNED BY") + "OWNED BY".length(), str.lastIndexOf(".")).trim();
                        LOGGER.info("tableName " + tableName + "   tablelist " + Arrays.toString(tablelist));
                        String seqenceName = str.substring(str.indexOf("SEQUENCE") + "SEQUENCE".length(), str.indexOf("OWNED BY")).trim();
                        if (contains(tablelist, tableName)) {
                            addSequenceName(seqenceName);
                            writeToStream(constraintWriter, str);
                            stmtType = 2;
                            continue;
                        }
                    }
                }
                if (stmtType == 1) {
                    writeToStream(ddlWriter, str);// Write the Create Statements to table_create.sql
                } else if (stmtType == 2) {
                    writeToStream(constraintWriter, str);// Write the Alter and Index Statements to table_constrains.sql
                }
            }
        } catch (IOException ioEx) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WRITING_SQL_FILE, ioEx);
        } finally {
            if (ddlWriter != null) {
                try {
                    ddlWriter.close();
                } catch (IOException ddlCloseEx) {
                    ddlCloseEx.printStackTrace();
                }
            }
            if (constraintWriter != null) {
                try {
                    constraintWriter.close();
                } catch (IOException constraintCloseEx) {
                    constraintCloseEx.printStackTrace();
                }
            }
            if (sqlReader != null) {
                try {
                    sqlReader.close();
                } catch (IOException readerCloseEx) {
                    readerCloseEx.printStackTrace();
                }
            }
            new File(path + File.separator + fileName).delete();
        }
    }

    /**
     * Fills the caller's dbProps with the default DB properties and then overlays the values read
     * from dbParamsPath, so file settings win. Callers use the filled props afterwards;
     * preDBBackup reads its url. Each call creates a new DataSourcePlugIn.
     */
    public DataSource getDataSourceForDb(String dbParamsPath, Properties dbProps) throws Exception {

        dbProps.putAll(PersistenceInitializer.getDefaultDBProps());
        dbProps.putAll(PersistenceInitializer.getDBProps(dbParamsPath));
        DataSourcePlugIn dsp = PersistenceInitializer.createDataSourcePlugIn(dbProps);
        return dsp.getDataSource();

    }

    /**
     * Dumps the data (-a) of the named sequences with pg_dump, at most 100 per run, into
     * sequences_0.sql, sequences_1.sql and so on under backupPath. The host, port and user are
     * built as in performBackup, with the password only in PGPASSWORD. Any error line not
     * containing " ignored." raises PROBLEM_WHILE_EXECUTING_COMMAND and stops the remaining runs.
     */
    protected void backupSequences(final String pgDumpPath, final String backupPath, final Properties dbProps, final List<String> sequenceNames, final String database) throws BackupRestoreException {

        LOGGER.log(Level.INFO, "Going to backup the sequences :: {0}", new Object[] {sequenceNames});

        String username = dbProps.getProperty("username");
        String password = dbProps.getProperty("password", "");
        String url = dbProps.getProperty("url");
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        String hostName = (String) dbProps.get("Server");// hostName to connect to postgres
        Integer port = (Integer) dbProps.get("Port");
        Properties envProp = new Properties();// properties to send to Process
        envProp.setProperty("PGPASSWORD", password);
        List<String> dumpcmd = new ArrayList<String>();// List containing the pg_dump commands 
        dumpcmd.add(pgDumpPath);
        dumpcmd.add("-U" + username);
        if (!hostName.equals("localhost")) {
            dumpcmd.add("-h");
            dumpcmd.add(hostName);
        } else { // for localhost use the host address
            String hostAddress = null;
            try {
                hostAddress = dbInitializer.getHostAddressName(hostName);
            } catch (IOException hostEx) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_RESOLVING_HOSTNAME, hostEx);
            }
            LOGGER.log(Level.INFO, "hostAddress of localhost is {0}", new Object[] {hostAddress});
            dumpcmd.add("-h");
            dumpcmd.add(hostAddress);
        }
        dumpcmd.add("--port=" + port);
        dumpcmd.add("-w");
        dumpcmd.add("-a");
        int fileIndex = 0; // index of the sequence file being written, at most 100 sequences per file
        // Trace with 250 names: the inner loop adds 1 to 100 and breaks with seqCount 101, then
        // adds 101 to 200, then 201 to 250 and ends at 251, while fileIndex takes 0, 1 and 2. The
        // seqCount++ before break stands in for the for-update that break skips.
        for (int seqCount = 1; seqCount <= sequenceNames.size(); fileIndex++) {
            List<String> seqCommand = new ArrayList<String>();// Temporarily  create a new command list
            seqCommand.addAll(dumpcmd);
            for (; seqCount <= sequenceNames.size(); seqCount++) {
                seqCommand.add("-t");
                seqCommand.add(sequenceNames.get(seqCount - 1));
                if (seqCount % 100 == 0) {
                    seqCount++;
                    break;
                }
            }
            BufferedReader errStreamBuff = null;
            try {
                seqCommand.add("-f");
                seqCommand.add(new File(backupPath).getCanonicalPath() + File.separator + "sequences_" + fileIndex + ".sql");
                // All options come first; the database name is the last argument.
                seqCommand.add(database);
                Process process = ((DefaultPostgresDBInitializer) dbInitializer).executeCommand(seqCommand, envProp);
                // Create a process object to execute the pg_dump commands in the process builder
                String errorStreamString = null;
                // Only stderr is read, line by line until it closes, and the first line without "
                // ignored." aborts the whole sequence backup.
                errStreamBuff = new BufferedReader(new InputStreamReader(process.getErrorStream())); // errStream to handle errors
                while ((errorStreamString = errStreamBuff.readLine()) != null) {
                    LOGGER.warning(errorStreamString);
                    errorStreamString = errorStreamString.toLowerCase(Locale.ENGLISH);
                    if (errorStreamString != null && !errorStreamString.contains(" ignored.")) {
                        throw new Exception("Error occured while backuping schema. ErrorStream message ::: " + errorStreamString);
                    }
                }
                if (BackupDB.SHOW_STATUS) {
                    ConsoleOut.println("Creating sequence file for restore.... sequences_" + fileIndex + ".sql");
                }
                LOGGER.log(Level.INFO, "Creating sequence file for restore.... sequences_" + fileIndex + ".sql");
            } catch (Exception seqEx) {
                if (BackupDB.SHOW_STATUS) {
                    ConsoleOut.println("Unable to fetch sequence data from DB");
                }
                LOGGER.log(Level.SEVERE, "Unable to fetch sequence data from DB");
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_EXECUTING_COMMAND, seqEx);
            } finally {
                if (errStreamBuff != null) {
                    try {
                        errStreamBuff.close();
                    } catch (IOException readerCloseEx) {
                        readerCloseEx.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the Accounts application's metadata rows into one DataObject that performDBBackup
     * writes as accountsdb.meta. QueryConstructor.get receives twelve tables, nine of them also
     * listed in optionalTableNames, plus a criteria on SB_Applications.APPL_NAME with the value
     * Accounts. Sorting is added on table order, column id, constraint id and two position
     * columns. The seven column removals apply to the query returned by getModifiedQuery, which
     * then runs on the given connection; the caller closes that connection.
     */
    public DataObject getAccountsMetaData(Connection connection) throws Exception {

        List tableNames = new ArrayList(10);
        tableNames.add("SB_Applications");
        tableNames.add("TableDetails");
        tableNames.add("ColumnDetails");
        tableNames.add("RangeValues");
        tableNames.add("AllowedValues");
        tableNames.add("ConstraintDefinition");
        tableNames.add("UniqueKeyDefinition");
        tableNames.add("PKDefinition");
        tableNames.add("FKDefinition");
        tableNames.add("FKColumnDefinition");
        tableNames.add("IndexDefinition");
        tableNames.add("AllowedPattern");
        List optionalTableNames = new ArrayList(5);
        optionalTableNames.add("RangeValues");
        optionalTableNames.add("ConstraintDefinition");
        optionalTableNames.add("AllowedValues");
        optionalTableNames.add("UniqueKeyDefinition");
        optionalTableNames.add("PKDefinition");
        optionalTableNames.add("FKDefinition");
        optionalTableNames.add("FKColumnDefinition");
        optionalTableNames.add("IndexDefinition");
        optionalTableNames.add("AllowedPattern");
        Criteria criteria = new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), "Accounts", 0);
        SelectQuery query = QueryConstructor.get(tableNames, optionalTableNames, criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("TableDetails", "TABLE_ORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("UniqueKeyDefinition", "POSITION"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("IndexDefinition", "POSITION"), true));
        query = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
        query.removeSelectColumn(Column.getColumn("SB_Applications", "DC_TYPE"));
        query.removeSelectColumn(Column.getColumn("TableDetails", "DC_TYPE"));
        query.removeSelectColumn(Column.getColumn("ColumnDetails", "IS_DYNAMIC"));
        query.removeSelectColumn(Column.getColumn("ColumnDetails", "PHYSICAL_COLUMN"));
        query.removeSelectColumn(Column.getColumn("TableDetails", "DIRTYWRITECHECKCOLS"));
        query.removeSelectColumn(Column.getColumn("TableDetails", "TIP"));
        query.removeSelectColumn(Column.getColumn("IndexDefinition", "SIZE"));
        DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
        // WritableDataObject wraps the result rows, and PersistenceUtil.constructDO builds the
        // returned DataObject from it.
        DataObject dob = new WritableDataObject(dataSet);
        return PersistenceUtil.constructDO(dob);
    }
}
