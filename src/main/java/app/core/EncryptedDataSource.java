/*
 * Serves a locally stored encrypted file to ExoPlayer, decrypting on the fly. open turns the URI
 * path into a file stream wrapped in SeekableCipherStream, moves to the requested position by
 * re-keying the cipher's counter, and sets how many bytes remain; read pulls decrypted bytes and
 * counts them down, and close releases the stream so the source can be opened again.
 */
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedDataSource implements DataSource {

    public static final class DataSourceException extends IOException {
        public DataSourceException(IOException cause) {
            super(cause);
        }
    }

    /**
     * CipherInputStream that can move forward by re-initializing the cipher for the
     * position it moves to.
     */
    public static class SeekableCipherStream extends CipherInputStream {

        private final InputStream source;
        private final Cipher cipher;
        private final SecretKeySpec key;
        private final IvParameterSpec iv;

        public SeekableCipherStream(InputStream is, Cipher cipher, SecretKeySpec key, IvParameterSpec iv) {
            super(is, cipher);
            this.source = is;
            this.cipher = cipher;
            this.key = key;
            this.iv = iv;
        }

        /**
         * Skips {@code amount} bytes of the underlying stream and re-initializes the cipher
         * with the counter for that offset.
         */
        public void seek(long amount) throws IOException {
            // The file moves first, then the cipher is set to produce keystream for that same byte
            // offset. Called only from open, before any read, so the parent stream holds no
            // buffered output.
            source.skip(amount);

            try {
                // 1. calculate the position you want the cipher to have
                int resetBytes = (int)(amount % 16);
                long resetWholeBlocks = (amount - resetBytes) / 16;

                // 2.a. increment the big int by the number of blocks
                BigInteger ivAsBigInt = new BigInteger(1, iv.getIV());
                ivAsBigInt = ivAsBigInt.add(BigInteger.valueOf(resetWholeBlocks));

                // 2.b. make the big int the same length as the IV
                byte[] ivAsBytes = ivAsBigInt.toByteArray();
                if (ivAsBytes.length < 16) {
                    // pad on left side with 0 bytes
                    byte[] paddedIvAsBytes = new byte[16];
                    System.arraycopy(ivAsBytes, 0, paddedIvAsBytes, 16 - ivAsBytes.length, ivAsBytes.length);
                    ivAsBytes = paddedIvAsBytes;
                }

                // 2.c. set the IV to the new incremented IV
                IvParameterSpec newIv = new IvParameterSpec(ivAsBytes, ivAsBytes.length - 16, 16);

                // 3. reset the cipher with the new IV
                cipher.init(Cipher.ENCRYPT_MODE, key, newIv);

                // 4. advance the cipher past the remaining bytes within the block
                byte[] dummy = new byte[resetBytes];
                // On a block boundary resetBytes is 0 and nothing is consumed.
                cipher.update(dummy, 0, dummy.length, dummy);
                Arrays.fill(dummy, (byte)0);

            } catch (Exception e) {
                // cipher errors are ignored
            }
        }

        /**
         * Reports the file stream's remaining count, which resolveLength uses as the length; the
         * base class would count only decrypted bytes already buffered.
         */
        @Override
        public int available() throws IOException {
            return source.available();
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return super.read(buffer, byteOffset, byteCount);
        }
    }

    private final Cipher cipher;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private Uri uri;
    private SeekableCipherStream cipherStream;
    private boolean opened;
    private long bytesRemaining;

    public EncryptedDataSource(Cipher cipher, SecretKeySpec key, IvParameterSpec iv) {
        this.cipher = cipher;
        this.key = key;
        this.iv = iv;
    }

    @Override
    public void addTransferListener(com.google.android.exoplayer2.upstream.TransferListener transferListener) {

    }

    @Override
    public long open(DataSpec dataSpec) throws DataSourceException {
        if (opened) {
            return bytesRemaining;
        }

        uri = dataSpec.uri;

        try {
            openInputStream();
            skipToOffset(dataSpec);
            resolveLength(dataSpec);

        } catch (IOException e) {
            throw new DataSourceException(e);
        }

        opened = true;

        return bytesRemaining;
    }

    private void openInputStream() throws FileNotFoundException {
        File file = new File(uri.getPath());
        InputStream fileStream = new FileInputStream(file);
        cipherStream = new SeekableCipherStream(fileStream, cipher, key, iv);
    }

    private void skipToOffset(DataSpec dataSpec) throws IOException {
        cipherStream.seek(dataSpec.position);
    }

    private void resolveLength(DataSpec dataSpec) throws IOException {
        if (dataSpec.length != -1) {
            bytesRemaining = dataSpec.length;
        } else {
            long availableLength = cipherStream.available();
            // Example: a 1000-byte file opened at position 400 with no length gives 600;
            // Integer.MAX_VALUE counts as unknown and is stored as -1.
            bytesRemaining = availableLength == Integer.MAX_VALUE ? -1 : availableLength;
        }
    }

    /**
     * Example: 300 bytes remaining and a 1024-byte request gives 300; with unknown length (-1) the
     * request passes through.
     */
    private int clampToRemaining(int readLength) {
        if (bytesRemaining == -1) {
            return readLength;
        }

        return (int) Math.min(bytesRemaining, readLength);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws DataSourceException {
        if (readLength == 0) {
            return 0;
        }

        if (bytesRemaining == 0) {
            return -1;
        }

        readLength = clampToRemaining(readLength);
        int bytesRead = 0;

        try {
            bytesRead = cipherStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new DataSourceException(e);
        }

        // Stream end while a known length still owes bytes means the file is shorter than
        // promised, so it fails with EOFException; with unknown length it is a normal end.
        if (bytesRead == -1) {
            if (bytesRemaining != -1) {
                throw new DataSourceException(new EOFException());
            }
            return -1;
        }

        if (bytesRemaining != -1) {
            bytesRemaining -= bytesRead;
        }

        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }

    @Override
    public void close() throws DataSourceException {
        uri = null;
        try {
            if (cipherStream != null) {
                cipherStream.close();
            }
        } catch (IOException e) {
            throw new DataSourceException(e);
        } finally {
            // Reset in finally so the source can be reopened even when closing the stream throws.
            cipherStream = null;
            if (opened) {
                opened = false;
            }
        }
    }
}
