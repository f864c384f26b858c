/*
 * Watches folders for config files. monitorPath hands each matching file already present to the
 * listener as created and then adds a polling observer; start begins polling all added folders on
 * one daemon thread, so call monitorPath for each folder first.
 */
package welnevan.config.file.monitor;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the matching files of a folder to a listener, then polls the folder for created and
 * changed files.
 */
public class PathFileMonitor
{
    private static final Logger logger = LoggerFactory.getLogger(PathFileMonitor.class);

    private final FileAlterationMonitor monitor;

    public PathFileMonitor(long interval)
    {
        this.monitor = new FileAlterationMonitor(interval);
        // Daemon threads keep the poller from holding the JVM open at exit.
        this.monitor.setThreadFactory(runnable ->
        {
            Thread thread = new Thread(runnable, "config-file-monitor");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * @param fileNamePattern wildcard ({@code *}, {@code ?}) on the file name; null matches all
     * @param extSet          file extensions to take; null takes all
     */
    @SuppressWarnings("deprecation")
    public PathFileMonitor monitorPath(String dir, String fileNamePattern, Set<String> extSet, FileAlterationListener listener, Boolean recursive)
    {
        // A null recursive counts as false.
        boolean subFolders = Boolean.TRUE.equals(recursive);
        // Folders pass the filter only when recursive is set, so otherwise sub-folders are neither
        // walked nor observed; files must match both the pattern and the extension.
        FileFilter filter = file -> file.isDirectory() ? subFolders : matches(file.getName(), fileNamePattern, extSet);
        File root = new File(dir);
        logger.info("monitoring {} (pattern {}, extensions {}, recursive {})", root.getAbsolutePath(), fileNamePattern, extSet, subFolders);
        // Existing files are loaded synchronously on the calling thread, before the observer
        // exists.
        handExistingFiles(root, filter, listener);
        FileAlterationObserver observer = new FileAlterationObserver(root, filter);
        observer.addListener(listener);
        // start initialises each observer by taking a snapshot of the files present, so the files
        // handed out above are not reported as created again.
        monitor.addObserver(observer);
        return this;
    }

    public void start()
    {
        try
        {
            // Starting twice throws, and that surfaces here as an IllegalStateException.
            monitor.start();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Cannot start file monitor", ex);
        }
    }

    private static boolean matches(String name, String fileNamePattern, Set<String> extSet)
    {
        // Wildcard matching is case-sensitive; for example, pattern "app*" with extensions
        // {properties} takes app.properties but not app.json or App.properties.
        return (fileNamePattern == null || FilenameUtils.wildcardMatch(name, fileNamePattern))
                && (extSet == null || extSet.contains(FilenameUtils.getExtension(name)));
    }

    private static void handExistingFiles(File dir, FileFilter filter, FileAlterationListener listener)
    {
        File[] files = dir.listFiles(filter);
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // loaded.
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                handExistingFiles(file, filter, listener);
            }
            else
            {
                listener.onFileCreate(file);
            }
        }
    }
}
