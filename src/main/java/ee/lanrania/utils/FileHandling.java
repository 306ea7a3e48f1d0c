/*
 * Static helpers that write byte arrays to named or temporary files and read a whole file into
 * memory. They also build file names that do not yet exist, using a timestamp and counter, and
 * copy, move or delete files. The write helpers log a failure and return null. Reading, copying
 * and moving let IOException reach the caller. The synchronized methods share the class lock, so
 * none of them overlaps another.
 */
package ee.lanrania.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class FileHandling {
    public static final String DDOC = ".ddoc";
    public static final String CDOC = ".cdoc";
    public static final String XML = ".xml";
    
     /**
     * Write bytes to file
     *
     * @param bytes Binary data
     * @param file Output file
     * @return path of the output file, or null if the write failed
     */
    public synchronized static String saveToFile(byte[] bytes, File file) {
        Logger.getLogger(FileHandling.class.getName()).debug("File write started!");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if(file.exists() == false){
                file.createNewFile();
            }
            out.write(bytes);
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(FileHandling.class).error(ex.getMessage(), ex);
            // The finally block still closes the stream before this null is returned.
            return null;
        } finally {
            // A failure while closing is ignored, so the write is still reported as successful.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
            }
        }
        Logger.getLogger(FileHandling.class).debug("File write successful!");
        return file.getPath();
    }

    /**
     * Save byte array to temporary file
     *
     * @param input byte[]
     * @return file path, or null if the write failed
     */
    public synchronized static String saveToTempFile(byte[] input) {
            FileOutputStream fos = null;
            File temp = null;
            try {
                    // The file goes into the system temp directory, named with the "digidoc"
                    // prefix, a generated middle part and the .cdoc suffix.
                    temp = File.createTempFile("digidoc", CDOC);
                    fos = new FileOutputStream(temp);
                    fos.write(input);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(FileHandling.class).error(ex.getMessage(), ex);
                return null;
            } catch (IOException ex) {
                Logger.getLogger(FileHandling.class).error(ex.getMessage(), ex);
                return null;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(FileHandling.class).error(ex.getMessage(), ex);
                }
            }

            return temp.getAbsolutePath();
    }

    /**
     * Convert File to a byte array.
     * @param file
     * @return byte[]
     * @throws IOException
     */
    public synchronized static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        long length = file.length();
        // The buffer is sized from the file length taken before reading starts.
        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;

        // read may return fewer bytes than asked, so offset grows by each count until the buffer
        // is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {

            offset += numRead;
        }

        // Reaching end of stream before the buffer is full means the file held fewer bytes than
        // its reported length.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }

        is.close();
        return bytes;
    }
    
    /**
     * Generates an unique filename based user path and file's prefix, suffix.
     * For example /dir/file + .ddoc => /dir/file_13433245.ddoc
     * @param path 
     * @param prefix
     * @param suffix
     * @return unique filename
     */
    public synchronized static String generateUniqueFilename(String path, String prefix, String suffix){
        // Path and prefix are joined directly, so the path must end with its own separator. Each
        // attempt takes a fresh millisecond time. Only the first attempt has no counter, and later
        // ones add "(1)", "(2)" and so on. For example "/dir/", "file", ".ddoc" at time 1000 gives
        // "/dir/file_1000.ddoc", and if that exists the next try may be "/dir/file_1000(1).ddoc".
        String filename = null;
        StringBuilder strb = new StringBuilder();
        int count = 0;
        do{
            filename = strb.append(path)
                        .append(prefix)
                        .append("_")
                        .append(Calendar.getInstance().getTimeInMillis())
                        .append(count++ == 0 ? "" : "(" + (count - 1) + ")")
                        .append(suffix).toString();
            // A fresh builder keeps one attempt's text out of the next.
            strb = new StringBuilder();
        } while((new File(filename)).exists() == true);
        return filename;
    }
    
    /**
     * Generates an unique filename based user path and file's prefix, suffix.
     * For example /dir/file + .ddoc => /dir/file_13433245.ddoc
     * @param path 
     * @param prefix
     * @param suffix
     * @return unique file
     */
    public synchronized static File generateUniqueFilep(String path, String prefix, String suffix){
        // Same name search as generateUniqueFilename, but it returns a File for the chosen name.
        String filename = null;
        StringBuilder strb = new StringBuilder();
        int count = 0;
        do{
            filename = strb.append(path)
                        .append(prefix)
                        .append("_")
                        .append(Calendar.getInstance().getTimeInMillis())
                        .append(count++ == 0 ? "" : "(" + (count - 1) + ")")
                        .append(suffix).toString();
            strb = new StringBuilder();
        } while((new File(filename)).exists() == true);
        return new File(filename);
    }
    
    public static boolean deleteFile(String path){
        // Failure is reported as false, not thrown.
        return (new File(path)).delete();
    }
    
    public static void copyFiles(File in, File out) throws IOException{
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(out).getChannel();
            // Each transferTo call asks for at most 64 MiB minus 32 KiB, which is 67108864 - 32768
            // = 67076096 bytes.
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = inChannel.size();
            long position = 0;
            while (position < size)
            {
               // transferTo may move fewer bytes than asked, so position grows by the real count
               // until it reaches the source size.
               position += inChannel.transferTo(position, maxCount, outChannel);
            }
        }
        catch (IOException e) {
            throw e;
        }
        finally
        {
            if (inChannel != null)
            {
               inChannel.close();
            }
            if (outChannel != null)
            {
               outChannel.close();
            }
        }
    }
    
    /**
     * Copies the file and then deletes the original.
     * @param in
     * @param out
     * @throws IOException 
     */
    public static void moveFile(File in, File out) throws IOException{
        // If the copy throws, the original is left in place. If the delete fails, that is only
        // logged, and both files remain.
        FileHandling.copyFiles(in, out);
        if(in.delete()){
            Logger.getLogger(FileHandling.class).debug("Old file successfully deleted. Filename: "+in.getName());
        }
        else{
            Logger.getLogger(FileHandling.class).error("File delete failed. Filename: "+in.getName());
        }
    }
    
    public static File getWebApplicationFile(String location) throws IOException{
    	URL resource = FileHandling.class.getResource("/");
    	// getResource("/") gives the classpath root, and two parent steps above it are taken as
    	// the application root. For example /app/WEB-INF/classes/ gives /app, and location is
    	// resolved under that root.
    	File applicationRoot = new File(resource.getFile()).getParentFile().getParentFile();
		return new File(File.separator+applicationRoot.getAbsolutePath()+File.separator+location);
    }
}
