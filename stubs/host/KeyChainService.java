/*
 * Makes one CA key pair and one client key pair at construction and issues a day-long certificate
 * for each, both signed by the CA key; the KeyChain calls and the keystore's getKeyEntry all read
 * those certificates from chain.
 */
package host;

import android.hardware.security.keymint.Algorithm;
import android.hardware.security.keymint.KeyParameter;
import android.hardware.security.keymint.KeyParameterValue;
import android.hardware.security.keymint.Tag;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceSpecificException;
import android.security.IKeyChainService;
import android.system.keystore2.Authorization;
import android.system.keystore2.Domain;
import android.system.keystore2.IKeystoreSecurityLevel;
import android.system.keystore2.IKeystoreService;
import android.system.keystore2.KeyDescriptor;
import android.system.keystore2.KeyEntryResponse;
import android.system.keystore2.KeyMetadata;
import android.system.keystore2.ResponseCode;

import com.android.internal.org.bouncycastle.asn1.x500.X500Name;
import com.android.internal.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.android.internal.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.android.internal.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Stand-in for the device's KeyChain service (com.android.keychain) and the keystore daemon that keeps its keys,
 * which the host lacks: one EC key under {@link #ALIAS}, with a certificate chain from a CA of its own. KeyChain
 * binds {@link #binder()} and reads the key it is granted back through {@link #keystore}. The launcher installs it.
 */
public final class KeyChainService extends IKeyChainService.Default {
    public static final String ALIAS = "client";
    private static final long GRANT = 1;
    /** The client certificate, then its CA's. */
    public final X509Certificate[] chain;
    public final IKeystoreService keystore = new Keystore();

    public KeyChainService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            KeyPair ca = generator.generateKeyPair();
            chain = new X509Certificate[]{certificate("CN=" + ALIAS, generator.generateKeyPair().getPublic(),
                    ca.getPrivate()), certificate("CN=Device CA", ca.getPublic(), ca.getPrivate())};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate certificate(String subject, PublicKey key, PrivateKey issuerKey) throws Exception {
        Date now = new Date();
        byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Device CA"), BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), new X500Name(subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** What KeyChain binds to. */
    public IBinder binder() {
        Binder binder = new Binder();
        binder.attachInterface(this, IKeyChainService.class.getName());
        return binder;
    }

    private byte[] encoded(String alias, int index) {
        try {
            return ALIAS.equals(alias) ? chain[index].getEncoded() : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String requestPrivateKey(String alias) {
        // Grants the one alias at once, with no user choice. The grant id is GRANT in hex, the
        // value that getKeyEntry then demands as the descriptor's nspace.
        return ALIAS.equals(alias) ? "ks2_keychain_grant_id:" + Long.toHexString(GRANT) : null;
    }

    @Override
    public byte[] getCertificate(String alias) {
        return encoded(alias, 0);
    }

    @Override
    public byte[] getCaCertificates(String alias) {
        return encoded(alias, 1);
    }

    /** The keystore daemon: gives the granted key's entry (its algorithm and certificate). */
    private final class Keystore extends IKeystoreService.Default {
        @Override
        public KeyEntryResponse getKeyEntry(KeyDescriptor key) {
            if (key.domain != Domain.GRANT || key.nspace != GRANT) {
                throw new ServiceSpecificException(ResponseCode.KEY_NOT_FOUND);
            }
            Authorization algorithm = new Authorization();
            algorithm.keyParameter = new KeyParameter();
            algorithm.keyParameter.tag = Tag.ALGORITHM;
            algorithm.keyParameter.value = KeyParameterValue.algorithm(Algorithm.EC);
            KeyEntryResponse entry = new KeyEntryResponse();
            // This security level is an AIDL Default, whose methods do nothing and give default
            // values, so no operation can be run with the granted key.
            entry.iSecurityLevel = new IKeystoreSecurityLevel.Default();
            entry.metadata = new KeyMetadata();
            entry.metadata.key = key;
            entry.metadata.authorizations = new Authorization[]{algorithm};
            entry.metadata.certificate = encoded(ALIAS, 0);
            entry.metadata.certificateChain = encoded(ALIAS, 1);
            return entry;
        }
    }
}
