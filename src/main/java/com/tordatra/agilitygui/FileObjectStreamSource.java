package com.tordatra.agilitygui;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides the byte-stream to be loaded into the
 * target's filesystem, implemented by the Agility protocol.
 *
 */
class FileObjectStreamSource extends LazyOpenByteReadingChannel
{
    private static final String REMOTE_PATH_NAME_CODING =
            "UTF-8";
    private static final int MAX_MODBUS_FILE_LENGTH = 2440000;
    /**
     * The name length is stored in 16 bits, so 65535 is the largest value.
     */
    private static final int MAX_NAME_LENGTH = 65535;
    private static final int HEADER_FIXED_LENGTH = 6; // nameLength(2) + fileLength(4).
    private static final int FOOTER_LENGTH = FileLoader.CRC_BYTE_SIZE;

    private String remotePath; // Name of file on target

    /**
     * Constructs a FileObjectStreamSource
     *
     * If the file will be deleted, filename is null, and any file on the
     * device with the given remote path will be deleted.
     *
     * @param filename Path of the file on the local filesystem.
     * @param remotePath Name of file in filesystem.
     */
    public FileObjectStreamSource(String filename, String remotePath)
    {
        super(filename);
        this.remotePath = remotePath;
    }

    /**
     * Big-endian layout: name length (2), UTF-8 name, file length (4). A 10-byte name gives 16
     * bytes.
     */
    @Override
    protected byte[] makeHeader()
    {
        byte[] nameBytes;
        try
        {
            nameBytes = remotePath.getBytes(REMOTE_PATH_NAME_CODING);
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalArgumentException("remotePath", ex);
        }
        // With no local file (a delete request), the file length is sent as 0.
        long fileLength = 0;
        if (file != null)
            fileLength = file.length();
        if (nameBytes.length > MAX_NAME_LENGTH)
            throw new IllegalArgumentException("Name too long.");
        // The CRC footer is counted so the whole stream stays within FileLoader's limit.
        if (nameBytes.length + fileLength + HEADER_FIXED_LENGTH + FOOTER_LENGTH
                > MAX_MODBUS_FILE_LENGTH)
            throw new IllegalArgumentException("File too big.");

        // Sized for the longest possible name, then trimmed to the bytes actually used.
        ByteBuffer bb = ByteBuffer.allocate(
                MAX_NAME_LENGTH + HEADER_FIXED_LENGTH);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) nameBytes.length);
        bb.put(nameBytes);
        bb.putInt((int) fileLength);
        bb.flip();
        byte[] result = new byte[bb.limit()];
        bb.get(result);
        return result;
    }
}
