/*
 * Fetches content from URLs, either into a file in a given directory or into a string. Creating an
 * instance replaces the JVM-wide default SSL socket factory for HttpsURLConnection with one that
 * trusts the configuration's trust store. That factory then applies to both download methods and
 * to any HTTPS connection opened later in the process. Failures are wrapped in
 * EidRuntimeException.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class Downloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Downloader.class);

    private final InstallatorConfig installatorConfig;

    public Downloader(InstallatorConfig installatorConfig) {
        this.installatorConfig = installatorConfig;
        // Runs in the constructor, so a trust store problem makes construction fail rather than
        // the first download.
        setupSSLFactory();
    }

    public File downloadToFile(String sourceUrl, String destinationDir) {
        LOGGER.debug(new Eid("20161012:121245").makeLogMessage(
            "Downloading file. Destination dir: '%s'. Url: '%s''", destinationDir, sourceUrl));
        File dir = new File(destinationDir);
        // The directory is created only when missing, and a failed creation stops the call before
        // any network access.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new EidRuntimeException(new Eid("20160510:023728"), "Unable to create dir: " + destinationDir);
        }
        File file = new File(dir, FilenameUtils.getName(sourceUrl));
        try {
            URL url = new URL(sourceUrl);
            download(file, url);
            return file;
        } catch (IOException e) {
            throw new EidRuntimeException("20161218:165318", String.format(
                "Błąd pobierania pliku '%s' i zapisu do katalogu '%s'", sourceUrl, destinationDir), e);
        }
    }

    public String downloadToString(String sourceUrl) {
        try {
            URL configLocation = new URL(sourceUrl);
            // IOUtils.toString without a charset decodes using the platform default charset.
            return IOUtils.toString(configLocation.openStream());
        } catch (IOException e) {
            throw new EidRuntimeException("20161218:165523", String.format(
                "Błąd podczas pobierania pliku '%s'", sourceUrl), e);
        }
    }

    private static void download(File file, URL url) throws IOException {
        try (ReadableByteChannel rbc = Channels.newChannel(url.openStream())) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Requests a transfer of up to Long.MAX_VALUE bytes into the file, starting at
                // position 0.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
        }
    }

    private void setupSSLFactory() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
            tmf.init(installatorConfig.getTrustStore());

            SSLContext sc = SSLContext.getInstance("SSL");
            // No key managers are passed, so the context presents no client certificate; server
            // certificates are checked only against the configured trust store.
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException |
            CertificateException | NoSuchProviderException e) {
            throw new EidRuntimeException(new Eid("20170203:102336"), e);
        }
    }

}
