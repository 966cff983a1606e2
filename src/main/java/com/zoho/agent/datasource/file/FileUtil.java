/*
 * Reads a local file as text for previews. getFileStream opens the file and hands the stream to a
 * callback, and getFileAsString supplies a callback that joins lines into a buffer until a line
 * limit or a size cap is reached. Callback arguments travel in an Object array, so the static
 * stream helper does not depend on any one reader. An optional PreCSVTransform may rewrite each
 * line before it is kept.
 */
package com.zoho.agent.datasource.file;

import com.adventnet.zoho.client.report.PreCSVTransform;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.intrface.AbstractDataSource;
import com.zoho.agent.exception.ZRAgentException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil extends AbstractDataSource {

    private FileCredential fileCred = null;

    public FileUtil(FileCredential fileCredential){
        super(ZROPDSConstants.DsType.FILE);
        this.fileCred  = fileCredential;
    }

    public String getFileAsString(String filePath,int lines) throws Exception {
        return getFileAsString(filePath, false,lines,null);
    }

    public String getFileAsString(String filePath,int lines,PreCSVTransform preCSVTransform) throws Exception {
        return getFileAsString(filePath, false,lines,preCSVTransform);
    }

    /**
     * Lines are joined with "\n" and no trailing newline; when isUTF is false, the platform
     * default charset is used.
     */
    public String getFileAsString( String fileName, boolean isUTF, int numberOfLines, PreCSVTransform preCSVTransform) throws Exception {
        StringBuffer sbf = new StringBuffer();
        // callbackArg holds {target buffer, isUTF, numberOfLines}
        getFileStream(fileName, new IPFileStream() {
            @Override
            public void readFileStream(InputStream is, Object callbackArg) throws Exception {
                StringBuffer sb  = (StringBuffer) ((Object[])callbackArg)[0];
                boolean isUTF    = (Boolean) ((Object[])callbackArg)[1];
                int numberOfLines   = (Integer)((Object[])callbackArg)[2];
                BufferedReader in = isUTF ? new BufferedReader(new InputStreamReader(is,"UTF-8")):new BufferedReader(new InputStreamReader(is));
                // The size cap, in characters, comes from the SAMPLEDATASIZE agent property and
                // defaults to 1000000.
                int maxsize = ServerAgentConstants.getAgentConfig().getProperty("SAMPLEDATASIZE")!=null ? Integer.parseInt(ServerAgentConstants.getAgentConfig().getProperty("SAMPLEDATASIZE")) : 1000000;
                try {
                    String str =null;
                    boolean firstLine = true;
                    int count = 0;
                    while((str = in.readLine()) != null){
                        // The transform sees the first line with firstLine still true, because the
                        // flag is cleared only after this call.
                        if(preCSVTransform !=null && preCSVTransform.isPreTranformRequired())
                            str = preCSVTransform.transform(str,firstLine);
                        if(!firstLine) {
                            sb.append("\n");
                        }
                        else{
                            firstLine = false;
                        }
                        sb.append(str);
                        count++;
                        // -1 means no line limit; because count is already 1 at the first check, 0
                        // also never matches. Example: with numberOfLines 3 and lines a, b, c, d
                        // the result is "a\nb\nc".
                        if((numberOfLines == -1) ? false : count==numberOfLines)
                            break;
                        // The cap is checked after appending, so the result can exceed maxsize by
                        // up to one line.
                        if(sb != null && sb.length() > maxsize)
                            break;
                    }
                } finally {
                    in.close();
                }
            }
        }, new Object[]{sbf,isUTF,numberOfLines});
        return sbf.toString();
    }

    /**
     * A missing file becomes a ZRAgentException with FILE_NOT_FOUND, while other failures from the
     * callback propagate unchanged; once opened, the stream is closed in every case.
     */
    public static void getFileStream(String filePath, IPFileStream streamReader, Object callbackArg) throws Exception {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            streamReader.readFileStream(is, callbackArg);
        } catch(FileNotFoundException fne){
            throw new ZRAgentException(FILE_NOT_FOUND);
        }finally {
            if(is!=null)
                is.close();
        }
    }

    public int getMaxSampleFetchSize(){
        return this.fileCred.getMaxSampleFetchSize();
    }

    public static interface IPFileStream {
        void readFileStream(InputStream is, Object callbackArg) throws Exception;
    }
}
