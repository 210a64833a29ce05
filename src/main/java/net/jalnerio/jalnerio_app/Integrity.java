/*
 * Produces two facts about the installed app: a lower-hex SHA-256 of its base APK, and a hardware
 * attestation certificate chain for a single-use EC key whose challenge is the caller's nonce.
 * attest deletes the key under its fixed alias both before and after generating it. A key left
 * behind by a call that failed partway is therefore removed by the next call.
 */
package net.jalnerio.jalnerio_app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.collections.ArrayExtensions;
import app.collections.EmptyList;
import app.coroutines.FormatFunction;
import app.stdlib.Stdlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Android hardware key attestation.
 *
 * Each call mints a FRESH EC key in the Android Keystore whose attestation challenge is the
 * given bytes, returns its certificate chain and deletes the key again.
 */
public final class Integrity {
    public static final Integrity INSTANCE = new Integrity();

    private static final String ALIAS = "bn-attest";

    private Integrity() {
        // private constructor to enforce singleton pattern
    }

    /**
     * Formats one byte as two lower-case hex digits. For a Byte, %x adds 256 to negative values,
     * so -1 gives ff.
     */
    public static CharSequence formatByte(byte b) {
        return apkHash$lambda$1(b);
    }

    private static final CharSequence apkHash$lambda$1(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    /**
     * SHA-256 of the installed package's base APK, lower-hex.
     */
    public final String apkHash(final Context ctx) throws IOException, NoSuchAlgorithmException {
        ctx.getClass();

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(new File(ctx.getApplicationInfo().sourceDir));

        try {
            // Reads the file in 64 KiB chunks so it is never held in memory whole; read returns -1
            // at end of file.
            for (byte[] buf = new byte[65536]; ; ) {
                int n = input.read(buf);
                if (n < 0) break;
                md.update(buf, 0, n);
            }
        } catch (Throwable e) {
            // On failure, closeFinally receives the stream and the error before the original
            // throwable propagates; on success the stream is closed after the loop.
            try {
                throw e;
            } finally {
                Stdlib.closeFinally(input, e);
            }
        }
        input.close();

        byte[] digest = md.digest();
        digest.getClass();
        return ArrayExtensions.joinToString(digest, "", new FormatFunction(1), 30);
    }

    /**
     * Returns the base-64 DER X.509 cert chain (leaf first) for a fresh EC key attested
     * against [nonce].
     */
    public final List<String> attest(final byte[] nonce) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException, CertificateException {
        nonce.getClass();

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        // Removes a key left by an earlier failed call, so generation starts with no key under the
        // alias.
        if (ks.containsAlias(ALIAS))
            ks.deleteEntry(ALIAS);

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(nonce)
                .build();
        spec.getClass();

        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();

        // A null chain returns an empty list without the final delete, which leaves the key for
        // the next call's first delete.
        Certificate[] chain = ks.getCertificateChain(ALIAS);
        if (chain == null) {
            return EmptyList.INSTANCE;
        }

        List<String> out = new ArrayList<>(chain.length);
        for (Certificate c : chain) {
            out.add(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
        }

        ks.deleteEntry(ALIAS); // one-shot key; don't accumulate

        return out;
    }

}
