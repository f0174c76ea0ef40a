/*
 * Fetches a configuration and an application jar through Downloader, and accepts the jar only if
 * VerificationService approves the detached signature downloaded next to it.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;

import pl.gov.lanvera.agent.domain.Configuration;
import pl.gov.lanvera.agent.domain.ConfigurationParser;
import pl.gov.lanvera.agent.verify.VerificationService;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class ResourceDownloader implements ResourceProvider{

    private final Downloader downloader;
    private final ConfigurationParser configurationParser;
    private final VerificationService verificationService;

    /**
     * Appended to the application URL to locate the signature, so app.jar is checked against
     * app.jar.xades.
     */
    private static final String SIGNATURE_SUFFIX = ".xades";

    public ResourceDownloader(Downloader downloader, ConfigurationParser configurationParser, VerificationService verificationService) {
        this.downloader = downloader;
        this.configurationParser = configurationParser;
        this.verificationService = verificationService;
    }

    @Override
    public Configuration getConfiguration(String configUrl) {
        String content = downloader.downloadToString(configUrl);
        return configurationParser.parse(content);
    }

    /**
     * The jar is written to installPath before verification. When verifySignedFile returns false,
     * an EidRuntimeException naming the source URL and the saved file's path is thrown instead of
     * returning the file.
     */
    @Override
    public File getApplication(String applicationUrl, String installPath) {
        File file = downloader.downloadToFile(applicationUrl, installPath);

        String signature = getApplicationSignature(applicationUrl);

        if (!verificationService.verifySignedFile(signature, installPath)){
            throw new EidRuntimeException(new Eid("20170203:163721"), "Błąd podczas weryfikacji podpisu pobranej z URL'a '%s' i zapisanej do '%s'", applicationUrl, file.getAbsolutePath());
        }

        return file;
    }

    @Override
    public String getApplicationSignature(String applicationUrl) {
        return downloader.downloadToString(applicationUrl + SIGNATURE_SUFFIX);
    }
}
