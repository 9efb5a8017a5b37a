/*
 * Checks a remote update server for a newer release on a JavaFX background thread. It fetches
 * version.json and compares the remote version with the given one. Only when the remote version is
 * newer does it also fetch files.json into the files map. The task's value says whether an update
 * exists.
 */
package com.dorvevik.uploader.service.update;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.Version;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.net.ssl.HttpsURLConnection;

public class ServiceCheckUpdate extends Service<Boolean> {

    private String version;
    private HashMap<String, String> files;

    @SuppressWarnings("WeakerAccess")
    public ServiceCheckUpdate(String version,  HashMap<String, String> files){
        this.version = version;
        this.files = files;
    }

    @Override
    protected Task<Boolean> createTask() {

        return new Task<>()
        {
            @Override
            protected Boolean call() throws Exception {
                boolean response = false;
                // The current version string is appended after "?" as the query string of the
                // version request.
                String urlVersion = PixelConfig.getInstance().getUpdateServiceUrl() + "app/version.json?"+ version;
                String versionNew = methodGet(urlVersion);

                // An empty body comes from a reply other than 200 or an empty response, and is
                // reported as no update.
                if (versionNew.isEmpty())
                    return response;

                ObjectMapper mapper = new ObjectMapper();
                Version versionInfo = mapper.readValue(versionNew, Version.class);

                int comparison = PixelConfig.versionCompare(versionInfo.toString(), version);
                // A positive comparison marks an update even if the files list later comes back
                // empty.
                if (comparison > 0) {
                    response = true;
                    String urlFiles = PixelConfig.getInstance().getUpdateServiceUrl() + "app/files.json";
                    String filesList = methodGet(urlFiles);

                    if (filesList.isEmpty())
                        return response;

                    files.putAll(mapper.readValue(filesList, Map.class));
                }
                else {
                    response = false;
                }
                return response;
            }
        };
    }

    /**
     * Casts to HttpsURLConnection, so endpoint must be an https URL. Only status 200 yields a
     * body, with its lines joined without separators; any other status returns an empty string.
     */
    private String methodGet(String endpoint) throws Exception {

        URL url = new URL(endpoint);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (" + System.getProperty("os.name") + " " +System.getProperty("os.version")+ ")");

        int responseCode = con.getResponseCode();

        if (responseCode == 200) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                String output;
                StringBuffer body = new StringBuffer();
                while ((output = in.readLine()) != null) {
                    body.append(output);
                }
                return body.toString();
            }
        }
        else
            return "";
    }
}
