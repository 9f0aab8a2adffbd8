/*
 * Loads or creates this device's long-lived TLS identity: an RSA key with a self-signed
 * certificate, kept in a PKCS12 file whose password is random and stored in shared preferences.
 * The device id is the SHA-256 of the certificate's encoded bytes turned into text by
 * Protocol.hex, the same computation fingerprint applies to a peer's certificate. The constructor
 * loads the store that sslContext uses, and name, avatar and self read the shared preferences
 * through the kept application context.
 */
package in.evtatix.zenbeam;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class Identity {
    final String id;
    final X509Certificate certificate;

    /**
     * PASSWORD is the preferences key under which the store password is kept, not the password
     * itself.
     */
    private static final String PASSWORD = "identityPassword";
    private static final String ALIAS = "zenbeam-device";

    private final Context context;
    private final char[] password;
    private final KeyStore store;

    Identity(Context context) throws Exception {
        // Keeping the application context means the object does not hold a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
        this.password = password();
        File identity = new File(this.context.getFilesDir(), "zenbeam-identity-v3.p12");
        this.store = KeyStore.getInstance("PKCS12");
        // An existing file is opened with the stored password; if that preference is gone,
        // password() makes a new one, loading fails and the constructor throws.
        if (identity.exists()) {
            try (InputStream input = new FileInputStream(identity)) {
                store.load(input, password);
            }
        } else {
            // Loading null initialises an empty store, which create then fills and writes to disk.
            store.load(null, password);
            create(identity);
        }
        this.certificate = (X509Certificate) store.getCertificate(ALIAS);
        // Both the certificate and the private key must be present under ALIAS, otherwise the
        // identity is refused.
        if (certificate == null || store.getKey(ALIAS, password) == null) {
            throw new GeneralSecurityException("ZenBeam identity is unavailable.");
        }
        this.id = Protocol.hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }

    private char[] password() {
        // On first run, 32 random bytes are Base64-encoded without line breaks into a 44-character
        // password, and commit writes it synchronously before any store is saved with it.
        String password = context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).getString(PASSWORD, "");
        if (password.isEmpty()) {
            byte[] value = new byte[32];
            new SecureRandom().nextBytes(value);
            password = Base64.encodeToString(value, Base64.NO_WRAP);
            context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).edit().putString(PASSWORD, password).commit();
        }
        return password.toCharArray();
    }

    private void create(File file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072, new SecureRandom());
        KeyPair key = generator.generateKeyPair();
        // notBefore is 86,400,000 ms (24 hours) in the past, so a peer whose clock is up to a day
        // behind still sees the certificate as valid; notAfter is 315,576,000,000 ms (3,652.5
        // days) ahead.
        Date notBefore = new Date(System.currentTimeMillis() - 86_400_000L);
        Date notAfter = new Date(System.currentTimeMillis() + 315_576_000_000L);
        X500Name name = new X500Name("CN=ZenBeam");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(160, new SecureRandom()).abs(), notBefore, notAfter, name, key.getPublic());
        // Marked as a non-CA certificate for both TLS client and server authentication, so the
        // same identity serves incoming and outgoing connections.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {
                KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth}));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
        X509Certificate created = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        // Checking validity and the signature now makes a faulty certificate fail here instead of
        // being saved.
        created.checkValidity();
        created.verify(key.getPublic());

        store.setKeyEntry(ALIAS, key.getPrivate(), password, new Certificate[] {created});
        // Writing to a .tmp file and renaming it keeps a partial write away from the real path; a
        // failed rename throws.
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary)) {
            store.store(output, password);
        }
        if (!temporary.renameTo(file)) throw new IOException("Cannot save ZenBeam identity.");
    }

    /**
     * Returns the device model, or "Android" when the model is null, until name(String) stores a
     * value.
     */
    String name() {
        return context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).getString("name",
                Build.MODEL == null ? "Android" : Build.MODEL);
    }

    void name(String value) {
        // apply saves asynchronously, but later reads through the same preferences see the new
        // value at once.
        context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).edit().putString("name", value).apply();
    }

    String avatar() {
        return context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).getString("avatar", "");
    }

    void avatar(String value) {
        context.getSharedPreferences("zenbeam", Context.MODE_PRIVATE).edit().putString("avatar", value).apply();
    }

    Person self() {
        // Self carries an empty IP and the fixed NetworkEngine.PORT, together with the current
        // name and avatar.
        return new Person(id, name(), "", NetworkEngine.PORT, avatar());
    }

    SSLContext sslContext() throws Exception {
        KeyManagerFactory key = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager presents this device's certificate and key from the same store and
        // password.
        key.init(store, password);
        // Peers use self-signed identities, so no CA chain is checked here.
        TrustManager[] trust = new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        // The context is requested for TLS 1.2 and combines this device's key managers with the
        // trust managers above.
        SSLContext value = SSLContext.getInstance("TLSv1.2");
        value.init(key.getKeyManagers(), trust, new SecureRandom());
        return value;
    }

    static String fingerprint(Certificate certificate) throws Exception {
        // Computes the same value as id, so a peer certificate's fingerprint can be compared with
        // a known person's id.
        return Protocol.hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
    }
}
