/*
 * Opens one password-authenticated SSH session per wrapper object and runs SFTP transfers or
 * remote commands over it. Each call opens its own channel and disconnects it afterwards.
 * openSession is the shared setup: it reads known hosts from the user's home, takes the port and
 * host key policy from system properties, and connects with the given timeout. A wrapper's session
 * stays open across calls until its close.
 */
package com.zoho.columnardb.controller.framework.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Password sessions to another host of the grid: ScpWrapper copies files, SshCmdWrapper runs
 * commands. Each holds one session until close.
 */
public class SSHWrapper {

    static Session openSession(String hostName, String userName, String password, int timeoutInSecs) throws Exception {
        JSch jsch = new JSch();
        // By default host keys are checked against ~/.ssh/known_hosts, so an unknown or changed
        // host fails the connect. The property coldb.ssh.stricthostkeychecking changes that
        // policy, and coldb.ssh.port sets the port (default 22).
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        Session session = jsch.getSession(userName, hostName, Integer.getInteger("coldb.ssh.port", 22));
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", System.getProperty("coldb.ssh.stricthostkeychecking", "yes"));
        // The timeout is given in seconds and JSch takes milliseconds, so 30 becomes 30000.
        session.connect(timeoutInSecs * 1000);
        return session;
    }

    public static class ScpWrapper {
        private final Session session;

        public ScpWrapper(String hostName, String userName, String password, int timeoutInSecs) throws Exception {
            this.session = openSession(hostName, userName, password, timeoutInSecs);
        }

        public void getFile(String remoteFile, String localFile) throws Exception {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                sftp.get(remoteFile, localFile);
            } finally {
                sftp.disconnect();
            }
        }

        /**
         * Arguments come remote first, then local, as in getFile, while ChannelSftp.put takes
         * source then destination; the file goes from local to remote.
         */
        public void putFile(String remoteFile, String localFile) throws Exception {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect();
            try {
                sftp.put(localFile, remoteFile);
            } finally {
                sftp.disconnect();
            }
        }

        public void close() {
            session.disconnect();
        }
    }

    public static class SshCmdWrapper {
        private final Session session;

        public SshCmdWrapper(String hostName, String userName, String password, int timeoutInSecs) throws Exception {
            this.session = openSession(hostName, userName, password, timeoutInSecs);
        }

        /** Runs the command and returns its output; a non-zero exit throws with the error output. */
        public String executeCmd(String cmd) throws Exception {
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(cmd);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            exec.setErrStream(err);
            InputStream in = exec.getInputStream();
            exec.connect();
            try {
                // readAllBytes blocks until the command closes its output, and the text is decoded
                // with the platform's default charset.
                String out = new String(in.readAllBytes());
                // The exit status is set only once the channel closes, so the channel is polled
                // every 10 ms.
                while (!exec.isClosed()) {
                    Thread.sleep(10);
                }
                if (exec.getExitStatus() != 0) {
                    // The message carries the exit value and all collected error output.
                    throw new RuntimeException("The exit value is " + exec.getExitStatus() + "\n" + err);
                }
                return out;
            } finally {
                exec.disconnect();
            }
        }

        public void close() {
            session.disconnect();
        }
    }
}
