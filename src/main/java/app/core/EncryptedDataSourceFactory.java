/*
 * Builds an EncryptedDataSource for each player request, handing every one the same Cipher, key
 * and IV objects; because each open re-initializes that cipher, all sources made here share its
 * state.
 */
package app.core;

import com.google.android.exoplayer2.upstream.DataSource;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedDataSourceFactory implements DataSource.Factory {

    private final Cipher cipher;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public EncryptedDataSourceFactory(Cipher cipher, SecretKeySpec key, IvParameterSpec iv) {
        this.cipher = cipher;
        this.key = key;
        this.iv = iv;
    }

    @Override
    public EncryptedDataSource createDataSource() {
        return new EncryptedDataSource(cipher, key, iv);
    }
}
