/*
 * Tests the conf-file upgrade tool on a scratch server tree that SampleServer creates in a JUnit
 * temp dir. There are two entry points: running ConfUpgradeManager or UpdateConfChanges as a
 * command-line program through server.run, or creating a ConfUpgradeManager over a conf dir and
 * calling updateConfChanges with a "patchversion" property. ConfFileChanges.xml lists conf_file
 * elements, each naming a file, a handler class and update nodes made of property sets. An update
 * backs up each touched file under conf/backup/<version>/conf and records the version in
 * conf/backup/PatchInfo/InstalledPatches.xml, and a revert restores from that backup.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.servicelauncher.SampleServer;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfUpgradeManagerTest {

    @TempDir
    Path tempDir;

    @Test
    void updateThenRevertFromTheCommandLine() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String original = server.read("conf/app.properties");

        // With no Patch folder in the tree, the update is recorded and backed up under
        // BaseVersion.
        server.run(ConfUpgradeManager.class.getName(), "../conf", "update");
        String updated = server.read("conf/app.properties");
        assertTrue(updated.contains("session.timeout=60"), updated);
        assertTrue(updated.contains("export.max.rows=100000"), updated);
        assertTrue(server.read("conf/wrapper_linux.conf").contains("wrapper.java.maxmemory=2048"));
        // The backup must hold the file as it was before the update.
        assertEquals(original, server.read("conf/backup/BaseVersion/conf/app.properties"));
        assertTrue(server.read("conf/backup/PatchInfo/InstalledPatches.xml").contains("installedversions=\"BaseVersion\""));

        // Revert restores app.properties exactly, removes the added maxmemory line and deletes the
        // BaseVersion backup directory.
        server.run(ConfUpgradeManager.class.getName(), "../conf", "revert");
        assertEquals(original, server.read("conf/app.properties"));
        assertFalse(server.read("conf/wrapper_linux.conf").contains("maxmemory"));
        assertFalse(server.file("conf/backup/BaseVersion").exists());
    }

    @Test
    void updateConfChangesBacksUpUnderTheServicePackVersionAndRevertsIt() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String original = server.read("conf/app.properties");
        String wrapper = server.read("conf/wrapper_linux.conf");
        // Creating Patch/5001 gives the tree a service pack version, which the update below backs
        // up and records under.
        server.file("Patch/5001").mkdirs();
        server.workDir = ".";

        server.run(UpdateConfChanges.class.getName(), server.home.getPath(), "UPDATE");
        assertTrue(server.read("conf/app.properties").contains("session.timeout=60"), server.output);
        assertEquals(original, server.read("conf/backup/5001/conf/app.properties"));
        assertTrue(server.read("conf/backup/PatchInfo/InstalledPatches.xml").contains("installedversions=\"5001\""));

        // REVERT takes the version to undo and must return both changed files to their original
        // text.
        server.run(UpdateConfChanges.class.getName(), server.home.getPath(), "REVERT", "5001");
        assertEquals(original, server.read("conf/app.properties"), server.output);
        assertEquals(wrapper, server.read("conf/wrapper_linux.conf"));
    }

    @Test
    void incompatibleNodesAreDroppedAndAFailedFailoverNodeRevertsTheUpdate() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String original = server.read("conf/app.properties");
        String spc = "com.zoho.servicelauncher.tools.conffileupdater.ServerParametersChanges";
        // Three conf_file entries: app.properties changes session.timeout from 30 to 45,
        // configuration.properties carries compatible_version 4000, and missing.xml names a file
        // that is absent. The %s placeholder adds either nothing or failover='true' to the third
        // entry.
        String changes = "<configuration_changes home_directory='" + server.home + "'>"
                + "<conf_file name='app.properties' path='conf' classname='" + spc + "'><update_node name='u'>"
                + "<property_set name='Modify_entry'><property name='oldEntry' value='session.timeout=30'/>"
                + "<property name='newEntry' value='session.timeout=45'/></property_set></update_node></conf_file>"
                + "<conf_file name='configuration.properties' path='conf' classname='" + spc + "' compatible_version='4000'>"
                + "<update_node name='u'><property_set name='Add_line'><property name='old.build=true'/></property_set></update_node></conf_file>"
                + "<conf_file name='missing.xml' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.XmlConfFileParser' %s>"
                + "<update_node name='u'><property_set name='add_property'><property name='x' value='a=b'/></property_set></update_node></conf_file>"
                + "</configuration_changes>";
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        server.write("conf/ConfFileChanges.xml", String.format(changes, ""));
        ConfUpgradeManager manager = new ConfUpgradeManager(server.file("conf").getPath());
        // Three entries give a count of 2, and the old.build check below shows that the 4000-only
        // entry is the one dropped. getNodeCount is static, so the count reflects the most
        // recently built manager.
        assertEquals(2, ConfUpgradeManager.getNodeCount());
        // Without failover, the missing file's failure does not fail the whole run, and
        // app.properties is still updated.
        assertTrue(manager.updateConfChanges(p));
        assertTrue(server.read("conf/app.properties").contains("session.timeout=45"));
        assertFalse(server.read("conf/configuration.properties").contains("old.build"));

        SampleServer failing = new SampleServer(tempDir.resolve("failover"));
        // The same changes, pointed at a second tree, with failover set on the missing file.
        failing.write("conf/ConfFileChanges.xml", String.format(changes, "failover='true'").replace(server.home.getPath(), failing.home.getPath()));
        manager = new ConfUpgradeManager(failing.file("conf").getPath());
        // The run reports failure, and app.properties is back to its original text, so a failover
        // entry's failure undoes updates that already succeeded.
        assertFalse(manager.updateConfChanges(p));
        assertEquals(original, failing.read("conf/app.properties"));
    }

    @Test
    void initParametersKeepsANodeCompatibleWithAServicePackOfTheGivenHome() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        server.file("Patch/5001").mkdirs();
        server.write("conf/ConfFileChanges.xml", "<configuration_changes>"
                + "<conf_file name='app.properties' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.ServerParametersChanges' compatible_version='5001'>"
                + "<update_node name='u'><property_set name='Add_line'><property name='export.max.rows=100000'/></property_set></update_node></conf_file>"
                + "</configuration_changes>");
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        ConfUpgradeManager manager = new ConfUpgradeManager();
        // Home, server home, conf dir and file name are passed separately here. The entry marked
        // compatible_version 5001 is kept because Patch/5001 exists under the given home.
        manager.initParameters(server.home.getPath(), server.home.getPath(), server.file("conf").getPath(), "ConfFileChanges.xml");
        assertTrue(manager.updateConfChanges(p));
        assertTrue(server.read("conf/app.properties").contains("export.max.rows=100000"));
    }

    @Test
    void addValueAppendsToAnUnquotedValue() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        server.write("conf/ConfFileChanges.xml", "<configuration_changes home_directory='" + server.home + "'>"
                + "<conf_file name='wrapper_linux.conf' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.ServerParametersChanges'>"
                + "<update_node name='u'><property_set name='Add_Value'>"
                + "<property name='wrapper.ntservice.description' value=' (Acme)'/></property_set></update_node></conf_file>"
                + "</configuration_changes>");
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        assertTrue(new ConfUpgradeManager(server.file("conf").getPath()).updateConfChanges(p));
        String wrapper = server.read("conf/wrapper_linux.conf");
        // The expected text ends with the appended value, leading space included, directly after
        // the existing unquoted value.
        assertTrue(wrapper.contains("wrapper.ntservice.description=Sample Analytics Server (Acme)"), wrapper);
    }

    @Test
    void addPropertyKeepsAnEqualsSignInTheValue() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        server.write("conf/ConfFileChanges.xml", "<configuration_changes home_directory='" + server.home + "'>"
                + "<conf_file name='server.xml' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.XmlConfFileParser'>"
                + "<update_node name='u'><property_set name='add_property'>"
                + "<property name='Host' value='xmlBase=http://localhost/apps?env=prod'/></property_set></update_node></conf_file>"
                + "</configuration_changes>");
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        assertTrue(new ConfUpgradeManager(server.file("conf").getPath()).updateConfChanges(p));
        String xml = server.read("conf/server.xml");
        // The value holds a second equals sign and must be split at the first one only, so the
        // whole address, query included, becomes the double-quoted xmlBase attribute.
        assertTrue(xml.contains("xmlBase=\"http://localhost/apps?env=prod\""), xml);
    }

    @Test
    void aFailedXmlUpdateKeepsTheBackupOfAnEarlierRun() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        String original = server.read("conf/server.xml");
        server.write("conf/ConfFileChanges.xml", "<configuration_changes home_directory='" + server.home + "'>"
                + "<conf_file name='server.xml' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.XMLConfChangesUtil'>"
                + "<update_node name='modify'><node name='Server'><property name='parent' value='true'/><property_set name='attribute'>"
                + "<property name='port' value='8006'/></property_set></node></update_node></conf_file>"
                + "</configuration_changes>");
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        // The first run sets the port to 8006 and backs up the original server.xml under 5001.
        assertTrue(new ConfUpgradeManager(server.file("conf").getPath()).updateConfChanges(p));
        assertTrue(server.read("conf/server.xml").contains("port=\"8006\""));
        server.write("conf/server.xml", "<Server port=\"8006\">");   // a hand edit left it unclosed
        // The second run cannot parse the unclosed file, and its result is ignored.
        new ConfUpgradeManager(server.file("conf").getPath()).updateConfChanges(p);   // this file's update fails
        // The backup must still hold the first run's original, so the failed run did not replace
        // it with the broken file.
        assertEquals(original, server.read("conf/backup/5001/conf/server.xml"));
    }

    @Test
    void removeNodeDeletesOnlyNodesMatchingEveryAttribute() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        // Listener A has port 1 and Listener B has port 2. The removal asks for className A
        // together with port 2, which no single node has, so both must survive.
        server.write("conf/listeners.xml", "<Server><Listener className='A' port='1'/><Listener className='B' port='2'/></Server>");
        server.write("conf/ConfFileChanges.xml", "<configuration_changes home_directory='" + server.home + "'>"
                + "<conf_file name='listeners.xml' path='conf' classname='com.zoho.servicelauncher.tools.conffileupdater.XMLConfChangesUtil'>"
                + "<update_node name='remove_node'><property_set><property name='NodeName' value='Listener'/>"
                + "<property name='className' value='A'/><property name='port' value='2'/></property_set></update_node></conf_file>"
                + "</configuration_changes>");
        Properties p = new Properties();
        p.setProperty("patchversion", "5001");

        assertTrue(new ConfUpgradeManager(server.file("conf").getPath()).updateConfChanges(p));
        String xml = server.read("conf/listeners.xml");
        // Both class names are found double-quoted, as they are after the file is rewritten.
        assertTrue(xml.contains("\"A\"") && xml.contains("\"B\""), xml);
    }

    @Test
    void revertReportsARevertTheManagerRefuses() throws Exception {
        SampleServer server = new SampleServer(tempDir);
        // every installed version is reverted already, so there is nothing left to revert to
        server.write("conf/backup/PatchInfo/InstalledPatches.xml",
                "<INSTALLED_PATCHES><property currentversion='5000'/><property installedversions=''/></INSTALLED_PATCHES>");
        Properties p = new Properties();
        p.setProperty("home", server.home.getPath());

        // With only the home property given, revert finds nothing to undo and must return 0.
        assertEquals(0, new UpdateConfChanges().revert(p));
    }
}
