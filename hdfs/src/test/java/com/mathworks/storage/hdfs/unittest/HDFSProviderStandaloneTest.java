/*
 * Runs the Hadoop-backed storage provider against the local file system on Linux, through a
 * subclass of HadoopProviderImpl built with the "file" scheme. Before each test, init empties and
 * recreates a scratch directory under /tmp and builds a fresh provider; after each test, cleanup
 * deletes that directory. Each test builds StorageURIs through storageURIWithPath, which roots
 * every path in the scratch directory. It then calls the provider's exists, create, remove, move,
 * attribute, channel or listing methods and prints what it sees to standard output, with no
 * assertions. Console logging is switched off for the whole class and restored when it finishes.
 */
package com.mathworks.storage.hdfs.unittest;

import com.mathworks.storage.hdfs.HDFSProviderChannel;
import com.mathworks.storage.hdfs.HadoopProviderImpl;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.StorageURI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.LogManager;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JUnit creates a new instance for each test method, so both fields start null and are set again
 * by init before every test.
 */
public class HDFSProviderStandaloneTest 
{
	/**
	 * Stays null when the Linux assumption stops init before assignment, which is why cleanup
	 * checks it before deleting anything.
	 */
	private Path testHomeDirectory;
	/**
	 * Stays null if anything in init's try block throws, because that exception is printed rather
	 * than rethrown.
	 */
	private Provider hdfsProvider;
	
	/*
	 * Turn off console ouput
	 */
    @BeforeClass
    public static void turnOffConsoleHandler() throws Exception
    {
        // Replaces the whole LogManager configuration with this single property, so the console
        // handler drops every record while the tests run.
        final InputStream inputStream = new ByteArrayInputStream("java.util.logging.ConsoleHandler.level = OFF".getBytes());
        LogManager.getLogManager().readConfiguration(inputStream);
    }

    @AfterClass
    public static void resetLogConfiguration() throws Exception
    {
        // The no-argument readConfiguration reloads the default logging configuration, undoing the
        // override installed before the class ran.
        LogManager.getLogManager().readConfiguration();
    }
    
    /**
     * An inner class whose "file" scheme makes the Hadoop implementation operate on local paths;
     * its two overrides wrap the Hadoop input or output stream and its FileStatus into an
     * HDFSProviderChannel.
     */
    private final class FileProvider extends HadoopProviderImpl
    {
    	private static final String SCHEME = "file";
    	public FileProvider() throws Exception
        {
            super(SCHEME);
        }

        @Override
        public ProviderChannel getReadOnlyChannel(FSDataInputStream fis, FileStatus stat, StorageURI uri) throws Exception
        {
            return HDFSProviderChannel.openReadOnly(fis, stat, uri);
        }

        @Override
        public ProviderChannel getWritableChannel(FSDataOutputStream ous, FileStatus stat, StorageURI uri) throws Exception
        {
            return HDFSProviderChannel.openForWrite(ous, stat, uri);
        }
    }
    
    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty, so
     * children go before their parent; a null or missing path leaves everything untouched, and
     * failed deletes are not reported.
     */
    public static void deleteDirectory(File path) 
    {
        if (path == null)
            return;

        if (path.exists()) 
        {
            for (File f : path.listFiles())
            {
                if (f.isDirectory()) 
                {
                    deleteDirectory(f);
                    f.delete();
                }
                else 
                {
                    f.delete();
                }
            }
            path.delete();
        }
    }
    
	/**
	 * On any OS other than Linux, the assumption makes JUnit skip the test instead of failing it.
	 */
	@Before
	public void init()
	{
		// Run the test for linux only 
	    Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
	    try
	    {
	    	// The same fixed path is returned on every call, so all tests share one scratch
	    	// location and depend on this per-test reset.
	    	this.testHomeDirectory = Paths.get(GetTestHomeDirectory());
	    	System.out.println("Test Home Directory:" + this.testHomeDirectory.toString());
	    	
	    	// Clear the test home directory
	    	if (!Files.exists(testHomeDirectory))
	    	{
	    		// Files.createDirectory creates only the last path element, so /tmp must already
	    		// exist; it throws if the directory is already there.
	    		Files.createDirectory(testHomeDirectory);
	    	}
	    	else
	    	{
	    		// Deleting and recreating guarantees an empty directory, so files left by an
	    		// earlier test or run cannot change the exists results printed below.
	    		deleteDirectory(new File(testHomeDirectory.toString()));
	    		Files.createDirectory(testHomeDirectory);
	    	}
	    	
			// A new provider for every test, so no state carries over between tests through the
			// provider object.
			this.hdfsProvider = new FileProvider();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
	@After
	public void cleanup()
	{
		// Runs even when init was stopped by the assumption, since JUnit still calls After methods
		// when a Before method fails.
		try
		{
			// Delete test home directory
			if (this.testHomeDirectory != null)
			{
				deleteDirectory(new File(testHomeDirectory.toString()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    /*
     *  Test fileExists() 
     */
    @Test
    public void testFileExists() throws Exception
    {
    	System.out.println("**************************************");
        System.out.println("Test file exits");
        // Resolves to /folderA/folderB/file.txt inside the freshly emptied scratch directory, so
        // the first exists check should print false.
        StorageURI uri = aFileURI();
        boolean ret = this.hdfsProvider.fileExists(uri);
        System.out.println("File exists before create?" + ret);
        this.hdfsProvider.createFile(uri); 
        System.out.println("File exists after create?" + this.hdfsProvider.fileExists(uri));
        System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::createFolder()
     */
    @Test
    public void testCreateFolder() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test create folder");
    	StorageURI afolder = aFolderURI();
    	System.out.println("Create folder:" + afolder.toString());
    	
    	System.out.println("Before Create folder, folder exists?" + this.hdfsProvider.folderExists(afolder));
    	// create folder
    	this.hdfsProvider.createFolder(afolder);
    	System.out.println("After Create folder, folder exists?" + this.hdfsProvider.folderExists(afolder));
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::createFile()
     */
    @Test
    public void testCreateFile() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test create file");
    	StorageURI afile = aFileURI();
    	System.out.println("Create file:" + afile.toString());
    	
    	System.out.println("Before Create file, file exists?" + this.hdfsProvider.fileExists(afile));
    	// create file
    	this.hdfsProvider.createFile(afile);
    	System.out.println("After Create file, file exists?" + this.hdfsProvider.fileExists(afile));
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::removeFile()
     */
    @Test
    public void testRemoveFile() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test remove file");
    	StorageURI afile = aFileURI();
    	System.out.println("Remove file:" + afile.toString());
    	System.out.println("Before remove file, file exists?" + this.hdfsProvider.fileExists(afile));
    	
    	// create file if not exists
    	if (!this.hdfsProvider.fileExists(afile))
    	{
    		this.hdfsProvider.createFile(afile);
    		System.out.println("After create file, file exists?" + this.hdfsProvider.fileExists(afile));
    	}
    	
    	// remove file
    	this.hdfsProvider.removeFile(afile);
    	System.out.println("After remove file, file exists?" + this.hdfsProvider.fileExists(afile));
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::removeFolder()
     */
    @Test
    public void testRemoveFolder() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test remove folder");
    	StorageURI afolder = aFolderURI();
    	System.out.println("Remove folder:" + afolder.toString());
    	System.out.println("Before remove folder, folder exists?" + this.hdfsProvider.folderExists(afolder));
    	
    	// create folder if not exists
    	if (!this.hdfsProvider.folderExists(afolder))
    	{
    		this.hdfsProvider.createFolder(afolder);
			System.out.println(
					"After create folder, folder exists?" + this.hdfsProvider.folderExists(afolder));
    	}
    	
    	// Removes only /folderA/folderB, which was just created; /folderA itself is left in place.
    	this.hdfsProvider.removeFolder(afolder);
    	System.out.println("After remove folder, folder exists?" + this.hdfsProvider.folderExists(afolder));
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::moveFile()
     */
    @Test
    public void testMoveFile() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test move file");
    	StorageURI srcfile = aFileURI();
    	
    	// create file if not exists
    	if (!this.hdfsProvider.fileExists(srcfile))
    	{
    		this.hdfsProvider.createFile(srcfile);
    	}
    	
    	// /folderA/dest_file.txt is a sibling of folderB, so this move also changes the parent
    	// folder, not only the name.
    	StorageURI destfile = aDestFileURI();
    	System.out.println("Before move, src exists?" + this.hdfsProvider.fileExists(srcfile) + ", dest exists?" + this.hdfsProvider.fileExists(destfile));
   	
    	// The destination sits in folderA, which exists because the source was created under it.
    	// With false, an existing destination would fail the move; there is none here.
    	this.hdfsProvider.moveFile(srcfile, destfile, false);
    	System.out.println("After move, src exists?" + this.hdfsProvider.fileExists(srcfile) + ", dest exists?" + this.hdfsProvider.fileExists(destfile));
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::moveFolder()
     */
    @Test
    public void testMoveFolder() throws Exception
    {
        System.out.println("**************************************");
        System.out.println("Test move folder");
    	StorageURI srcfolder = aFolderURI();
    	
    	// create folder if not exists
		if (!this.hdfsProvider.folderExists(srcfolder))
    	{
    		this.hdfsProvider.createFolder(srcfolder);
    	}
    	
    	// /folderC sits directly under the scratch root, outside /folderA, so the folder moves to
    	// a different parent.
    	StorageURI destfolder = aDestFolderURI();
    	System.out.println("Before move, src exists?" + this.hdfsProvider.folderExists(srcfolder) + ", dest exists?" + this.hdfsProvider.folderExists(destfolder));
   	
    	// Uses the same false flag as the file move; /folderC does not exist beforehand because
    	// the scratch directory was just emptied.
    	this.hdfsProvider.moveFolder(srcfolder, destfolder, false);
    	System.out.println("After move, src exists?" + this.hdfsProvider.folderExists(srcfolder) + ", dest exists?" + this.hdfsProvider.folderExists(destfolder));
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::getFileAttributes()
     */
    @Test
    public void testGetFileAttributes() throws Exception
    {
    	System.out.println("**************************************");
    	System.out.println("Test get file attributes");
    	
    	StorageURI srcfile = aFileURI();
    	// create file if not exists
    	if (!this.hdfsProvider.fileExists(srcfile))
    	{
    		this.hdfsProvider.createFile(srcfile);
    	}
    	
    	// The file was created empty just above, so the printed attributes describe a zero-length
    	// file.
    	FileAttributes attr = this.hdfsProvider.getFileAttributes(srcfile);
    	System.out.println(attr.toString());
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::getFolderAttributes()
     */
    @Test
    public void testGetFolderAttributes() throws Exception
    {
    	System.out.println("**************************************");
    	System.out.println("Test get folder attributes");
    	
    	StorageURI srcfolder = aFolderURI();
    	// create folder if not exists
    	if (!this.hdfsProvider.folderExists(srcfolder))
    	{
    		this.hdfsProvider.createFolder(srcfolder);
    	}
    	
    	FolderAttributes attr = this.hdfsProvider.getFolderAttributes(srcfolder);
    	System.out.println(attr.toString());
    	
    	System.out.println("**************************************");
    }

    /*
     * Test HadoopProviderImpl::getReadOnlyChannel()
     */
    @Test
    public void testGetReadOnlyChannel() throws Exception
    {
    	System.out.println("**************************************");
    	System.out.println("Test get read only channel");
    	
    	// Only creates the file; no read-only channel is opened in this test.
    	StorageURI srcfile = aFileURI();
    	// create file if not exists
    	if (!this.hdfsProvider.fileExists(srcfile))
    	{
    		this.hdfsProvider.createFile(srcfile);
    	}
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::getChannel()
     */
    @Test
    public void testGetChannel() throws Exception
    {
    	System.out.println("**************************************");
    	System.out.println("Test get channel");
    	
    	// Create a file provider channel
    	StorageURI srcfile = aFileURI();
    	
    	// Called before the file exists, so this call must create /folderA/folderB/file.txt along
    	// with its missing parent folders for the writes below to reach disk.
    	ProviderChannel filechannel = this.hdfsProvider.getChannel(srcfile, true, true, false);
    	// write content
    	ByteBuffer content = ByteBuffer.allocate(500);
    	// The char view uses two bytes per char, so its 500 bytes give 250 chars of capacity; 9 ×
    	// 26 = 234 chars fit, filling 468 bytes in big-endian UTF-16.
    	CharBuffer cbuf = content.asCharBuffer();
    	for (int i = 0; i < 9; ++i)
    	{
    		cbuf.put("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    	}
    	// Flipping the view changes only the view's position and limit; content still has position
    	// 0 and limit 500, so write receives all 500 bytes, the last 32 of them zero.
    	cbuf.flip();
    	
    	filechannel.write(content);
    	filechannel.close();
    	
    	// test file file attributes
    	FileAttributes attr = this.hdfsProvider.getFileAttributes(srcfile);
    	System.out.println(attr.toString());
    	
    	System.out.println("File exists?" + this.hdfsProvider.fileExists(srcfile));
    	
    	ProviderChannel inputchannel = this.hdfsProvider.getReadOnlyChannel(srcfile);
    	// The position should start at 0, and the size reflects whatever the write above stored.
    	System.out.println("Current position:" + inputchannel.position() + ",size=" + inputchannel.size());
    	// With 500 bytes written, reads of up to 100 bytes would take five full passes before the
    	// channel reports nothing more.
    	ByteBuffer buf = ByteBuffer.allocate(100);
    	
    	int count = inputchannel.read(buf);
    	// The loop ends when a read returns 0 or -1; it does not distinguish an empty read from
    	// end of stream.
    	while (count > 0)
    	{
    		System.out.println("Read count:" + count);
    		// Decodes the whole backing array, not just count bytes, and because the data is
    		// UTF-16 each letter prints next to a zero byte.
    		String s = new String(buf.array(), "ASCII");
    		System.out.println("Content: " + s);
    		System.out.println("Current position:" + inputchannel.position());
    		// clear resets position and limit for the next read but leaves the old bytes in the
    		// array.
    		buf.clear();
    		
    		count = inputchannel.read(buf);
    	}
    	inputchannel.close();
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test HadoopProviderImpl::listFolder()
     */
    @Test
    public void testFolderListEntry() throws Exception
    {
    	System.out.println("**************************************");
    	System.out.println("Test list folder entries");
    	
    	// Create file A
    	StorageURI afile = storageURIWithPath("/folderA/folderB/fileA.txt");
    	// Create file B
    	StorageURI bfile = storageURIWithPath("/folderA/folderB/fileB.txt");
    	// Create file C
    	StorageURI cfile = storageURIWithPath("/folderA/fileC.txt");
    	// Two files go into /folderA/folderB and one into /folderA, so the two listings below are
    	// taken at different depths.
    	this.hdfsProvider.createFile(afile);
    	this.hdfsProvider.createFile(bfile);
    	this.hdfsProvider.createFile(cfile);
    	
    	// Lists /folderA/folderB, which holds fileA.txt and fileB.txt after the creates above.
    	FolderListEntry[] entries = this.hdfsProvider.listFolder(aFolderURI());
    	for (int i = 0; i < entries.length; ++i)
    	{
    		System.out.println("<" + i + ">." + entries[i].toString());
    	}
    	
    	// Lists /folderA, whose direct children are the folder folderB and the file fileC.txt.
    	FolderListEntry[] entries2 = this.hdfsProvider.listFolder(storageURIWithPath("/folderA"));
    	for (int i = 0; i < entries2.length; ++i)
    	{
    		System.out.println("<" + i + ">." + entries2[i].toString());
    	}
    	
    	System.out.println("**************************************");
    }
    
    /*
     * Test Harness 
     */
	
    /*
     * Get hdfs provider home directory
     */
	private static String GetTestHomeDirectory()
	{
		// A fixed path under /tmp, so two test runs at the same time would operate on the same
		// directory tree.
		return "/tmp" + "/temp_standalone_hdfsprovider_unittest";
	}
	
	/*
	 * <file>/folderA/folderB/file.txt
	 */
	private static StorageURI aFileURI() throws URISyntaxException
    {
		// Puts the file two folders below the scratch root, so creating it involves folders that
		// do not exist yet.
		return storageURIWithPath("/folderA/folderB/file.txt");
      
    }
	
	/**
	 * <folder>/folderA/dest_file.txt
	 */
	private static StorageURI aDestFileURI() throws URISyntaxException
	{
		return storageURIWithPath("/folderA/dest_file.txt");
	}
	
	/*
	 * <folder>/folderA/folderB
	 */
	private static StorageURI aFolderURI() throws URISyntaxException
	{
	    // The same folder that aFileURI places its file in, so tests that use both touch the same
	    // tree.
	    return storageURIWithPath("/folderA/folderB");
	} 
	
	/*
	 * <folder>/folderC
	 */
	private static StorageURI aDestFolderURI() throws URISyntaxException
	{
	    return storageURIWithPath("/folderC"); 
	} 
	
	/*
	 * Get the Root folder uri
	 */
	private static StorageURI theRootURI() throws URISyntaxException
    {
        // Maps "/" to the scratch directory itself, because the path is appended after the
        // directory.
        return storageURIWithPath("/"); 
    }
    
	/*
	 * Get the storage uri with the path under test home directory
	 */
	private static StorageURI storageURIWithPath(String path) throws URISyntaxException
	{
		return new StorageURI("file://" + GetTestHomeDirectory() + path);
	}
}
