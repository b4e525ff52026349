package com.tordatra.agilitygui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * A read-only channel that returns the bytes from makeHeader() first and then the file's contents.
 * The file is opened only once the header has been read through, so a missing file does not fail
 * at construction.
 */
class LazyOpenByteReadingChannel implements ReadableByteChannel {
    protected File file = null;
    protected FileInputStream fileInputStream = null;
    protected FileChannel channel = null;
    protected boolean closed = false;

    private ReadableByteChannel headerChannel = null;
    private int headerSize = 0;
    private boolean headerDone = false;

    /**
     * A null filename gives a channel whose whole content is the header.
     */
    public LazyOpenByteReadingChannel(String filename) {
        if( filename != null)
            file = new File( filename);

        // we'll open this file later
    }

    // Byte reading ops
    @Override
    public int read(ByteBuffer dst) throws IOException {
        if( closed)
            throw new ClosedChannelException();

        // A single read() never mixes header and file bytes. It keeps returning header bytes until
        // the header channel yields none.
        if( !headerDone) {
            // read the header (from memory)

            if( headerChannel == null) {
                // grab the header data and make a channel for it.
                // Subsequent calls to read() continue from this channel.
                byte[] headerData = makeHeader();
                headerSize = headerData.length;
                headerChannel = Channels.newChannel( new ByteArrayInputStream( headerData));
            }

            // read into the rest of the provided buffer
            int n = headerChannel.read( dst);

            if( n >= 0) {
                // got header bytes, or no room for any -- return them now
                return n;                
            }

            // done with header -- move to file content
            // If opening the file throws, headerDone stays false, so the next read tries again.
            if( file != null) {
                // open the file now (exceptions may happen here)
                channel = new FileInputStream( file).getChannel();
            }
            headerDone = true;
        }

        if( file == null) {
            // no contents in this case -- the header was the whole result
            return -1;
        }

        return channel.read( dst);
    }

    /**
     * Returns -1 until the header has been read through, or after close. For example, a 16-byte
     * header plus a 100-byte file gives 116.
     */
    public long size() throws IOException {
        if (!headerDone || closed ) {
            // The size is not finalized yet!
            return -1;
        }    

        if( file == null || channel == null) {
            // only the header is present (there is no file)
            return headerSize;
        }

        return channel.size() + headerSize;
    }

    /**
     * Called once, on the first read(). Subclasses override it to supply the header bytes.
     */
    protected byte[] makeHeader() {
        // This is a placeholder routine for subclasses to override.
        // The default is to return an empty header.
        return new byte[0];        
    }

    // Channel/file related ops
    @Override
    public boolean isOpen() {
        // Until the file has been opened, openness follows only the closed flag.
        if( channel == null) {
            return ! closed;
        }

        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // The flag is set first, so later reads throw even when no file was ever opened.
        closed = true;

        if( channel != null) {
            channel.close();
            channel = null;
        }
    }

}
