package com.symerex.client.sys.net;

import com.symerex.client.sys.Net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * File operations over java.io. Open files are RandomAccessFile handles, and directories are File
 * handles.
 */
public
class J2seFileOp extends AbstractFileOp
{

    public
    J2seFileOp( final int fd, final String fn, final int flags,
        final Net.Notification addr )
    {
        super( fd, fn, flags, addr );
    }


    protected int
    read( final Object o, final byte[] buf,
        final int ofs, final int len )
    throws IOException
    {
        final RandomAccessFile raf = (RandomAccessFile)o;
        return raf.read( buf, ofs, len );
    }


    protected void
    write( final Object o, final byte[] buf, final int ofs,
        final int len )
    throws IOException
    {
        final RandomAccessFile raf = (RandomAccessFile)o;

        // Write failures are queued as error -1 rather than thrown, so the caller returns
        // normally.
        try {
            raf.write( buf, ofs, len );
        }
        catch( IOException e ) {
            queueError( -1, e.getMessage() );
        }
    }


    void
    delete( String name )
    throws IOException
    {
        if( !new File( name ).delete() ) throw new IOException( "delete failed" );
    }


    void
    mkdir( String name )
    throws IOException
    {
        File f = new File( name );
        // No error when the path already exists, whether it is a directory or not.
        if( !f.mkdir() && !f.exists() )
            throw new IOException( "Failed to create dir" );
    }


    void
    rmdir( String name )
    throws IOException
    {
        // A failed removal raises an IOException.
        if( !new File( name ).delete() ) throw new IOException( "rmdir failed" );
    }


    protected
    String toDirectoryName( final String relativePath, final String elem )
    throws IOException
    {
        // Returns elem unchanged when it names a directory under relativePath, otherwise null.
        return
            new File( relativePath + "/" + elem ).isDirectory()
                ? elem
                : null;
    }


    protected Object
    openFileDirConnection(
        final String normalizedName )
    throws IOException
    {
        final File filename = new File( normalizedName );
        if( !filename.isDirectory() ) throw new IOException( "not a directory" );
        return filename;
    }


    protected Object
    openFileReadConnection( String normalizedName )
    throws IOException
    {
        // A missing file yields null instead of an exception.
        return new File( normalizedName ).exists()
            ? new RandomAccessFile( normalizedName, "r" )
            : null;
    }


    protected Object
    openFileRWConnection( String normalizedName )
    throws IOException
    {
        // Mode "rw" creates the file if it does not exist.
        return new RandomAccessFile( normalizedName, "rw" );
    }


    /**
     * @param o an open file conection
     * @return always null; streaming is not supported here
     * @throws java.io.IOException
     */
    protected InputStream openStreamingInputStream( final Object o )
    throws IOException
    {
        return null;
    }


    /** J2SE caches no data.
     *
     * @param   o   an open file connection.
     */
    protected void
    closeFileStreams( final Object o )
    throws IOException
    {
        return;
    }


    /**
     * Closes the open file.
     *
     * @param   o   an open file connection.
     */
    protected void
    closeFileConnection( final Object o )
    throws IOException
    {
        ( (RandomAccessFile)o ).close();
    }


    /** Nothing to close in J2SE.
     *
     * @param   o   an open connection to a directory.
     */
    protected void
    closeDirConnection( final Object o )
    throws IOException
    {
    }



    /** Returns the size of the opened file
     *
     * @param   o   an open file connection.
     */
    protected long
    getFileSize( final Object o )
    throws IOException
    {
        return ((RandomAccessFile)o).length();
    }


    /**
     * Moves the file pointer; negative positions are clamped to 0.
     *
     * @param o an open file connection
     * @param n the offset
     * @param origin 17 for the end of the file, 18 for the current position,
     *               otherwise the start of the file
     */
    protected long
    seek( final Object o, final long n, final int origin )
    throws IOException
    {
        final RandomAccessFile raf = (RandomAccessFile)o;
        long offset = n;

        // Example: on a 100-byte file, origin 17 with n = -10 gives 90, and origin 18 adds n to
        // the current pointer. A negative result is clamped to 0, while positions past the end are
        // allowed.
        switch( origin )
        {
            case 17:
                offset += raf.length();
                break;
            case 18:
                offset += raf.getFilePointer();
                break;
        }

        if( offset < 0 ) offset = 0L;

        raf.seek( offset );

        return offset;
    }


    protected void
    truncate( Object o )
    throws IOException
    {
        ((RandomAccessFile)o).setLength( 0 );
    }



    protected Enumeration
    enumerateFileDirEntries(
        final Object o )
    throws IOException
    {
        // Collect the names of the files in the given dir in a vector

        final File[] files = ((File)o).listFiles();
        final Vector v = new Vector( files.length );

        for( int i = 0; i < files.length; i++ ) {
            // Only bare names are collected, not full paths.
            v.add( files[ i ].getName() );
        }

        return v.elements();
    }


    /**
     * @return the roots. This implementation lists only the absolute path.
     * @throws IOException
     */
    protected String[] enumerateRoots(
        )
    throws IOException
    {
        final File[] files = File.listRoots();
        final String[] rts = new String[ files.length ];

        for( int i = 0; i < files.length; i++ ) {
            rts[ i ] = files[ i ].getAbsolutePath();
        }

        return rts;
    }



    /**
     * @param o an open directory connection
     * @return name, size, type and last-modified time of each entry
     * @throws java.io.IOException
     */
    protected String[][] getDirDetails( Object o )
    throws IOException
    {
        final File[] files = ((File)o).listFiles();
        final String[][] rts = new String[ files.length ][];

        for( int i = 0; i < files.length; i++ ) {
            // Each row holds the name, the length in bytes, "file" or "dir" (anything not a
            // regular file counts as "dir"), and the last-modified time in milliseconds since the
            // epoch.
            rts[ i ] = new String[]{
                files[ i ].getName(),
                String.valueOf( files[ i ].length() ),
                files[ i ].isFile() ? "file" : "dir",
                String.valueOf(  files[ i ].lastModified() ) };
        }

        return rts;
    }

}
