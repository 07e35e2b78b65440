/*
 * Checks whether newer band firmware exists and downloads it, reporting through two callback
 * interfaces. checkFirmware describes the device and phone in a ProductCOP XML and posts it to the
 * firmware server. The reply's first module URL is then fetched as XML and the module named "nabu
 * firmware" is picked. Its version is compared with the constructor's version after
 * normalisedVersion pads both. DownloadNewFirmware takes such a module and saves its file in the
 * cache. Context, check callback, current version and the request queue are fixed when the object
 * is built.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.ErrorHandler;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.volley.COPRequest;
import com.tallavik.android.nabu.volley.FileRequest;
import com.tallavik.android.nabu.volley.MyVolley;
import com.tallavik.android.nabu.xml.XMLUtils;
import com.tallavik.android.nabu.xml.models.FirmwareUpdateResponse;
import com.tallavik.android.nabu.xml.models.Platform;
import com.tallavik.android.nabu.xml.models.Product;
import com.tallavik.android.nabu.xml.models.ProductCOP;
import com.tallavik.android.nabu.xml.models.ProductCOPResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FirmwareChecker {
    Context ctx;
    /**
     * Taken from MyVolley at construction; every request of this class goes to this one queue.
     */
    RequestQueue rQueue = MyVolley.getRequestQueue();
    FirmwareCheckCallback callback;
    String currentFirmwareVersion;
    /**
     * currentFirmwareVersion is later split on dots by normalisedVersion. If it is null, the
     * exception is caught in the response listener and the check ends in onCheckUpdateError.
     */
    public FirmwareChecker(Context ctx, FirmwareCheckCallback callback,String currentFirmwareVersion) {
        this.ctx = ctx;
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.callback = callback;
    }

    public void checkFirmware(Device device) {
        // sku is the only device field required; modelNumber and version are sent as they are,
        // even if null.
        if (device!=null && !TextUtils.isEmpty(device.sku)) {
            if (Utility.isNetworkConnected(ctx)) {
                ProductCOP cop = new ProductCOP();
                String locale = Locale.getDefault().toString();
                String osVer = android.os.Build.VERSION.RELEASE;
                cop.Platform = new Platform();
                // English locales are cut to the bare language, so en_US becomes en, while others
                // such as fr_FR are sent in full.
                if (locale.startsWith("en_")) {
                    locale = "en";
                }
                cop.Platform.Locale = locale;
                cop.Platform.SKU = device.sku;
                cop.Platform.OSVer = osVer;
                cop.Platform.Mfr = "RAZER";
                cop.Platform.Model = device.modelNumber;

                cop.Product = new Product();
                cop.Product.Version = device.version;
                cop.Product.Name = "Miso";

                requestCOPSettings(cop);
            } else {
                if (callback != null) {
                    callback.onCheckUpdateError("No network available.");
                }
            }

        } else if (callback != null) {
            callback.onCheckUpdateError("Device is empty");
        }

    }

    /**
     * Posts the COP XML to the firmware server; the reply goes to createCopResponse, and errors go
     * to the no-argument listener, which reports through the callback field.
     */
    private void requestCOPSettings(ProductCOP cop) {
        XMLUtils xmlUtils = new XMLUtils();
        String copXMl = xmlUtils.parseXML(cop);
        Logger.i("ProductCOP", copXMl);
        COPRequest<ProductCOPResponse> copRequest = new COPRequest<ProductCOPResponse>(Constants.FIRMWARE_SERVER_URL, copXMl,
                ProductCOPResponse.class, createCopResponse(), createErrorListener());
        rQueue.add(copRequest);
        Logger.e("Upload_Starting", "uploadFile = COP Request");
    }

    private Response.Listener<ProductCOPResponse> createCopResponse() {
        return new Response.Listener<ProductCOPResponse>() {
            @Override
            public void onResponse(ProductCOPResponse response) {
                // Without any module there is nothing to compare against, so the check stops with
                // an error.
                if (response.Product.ModuleList == null || response.Product.ModuleList.isEmpty()) {
                    if (callback != null) {
                        callback.onCheckUpdateError("Firmware not available.");
                    }
                    return;
                }
                // Only the first module's URL is used; its content is parsed below as a
                // FirmwareUpdateResponse module list.
                String url = response.Product.ModuleList.get(0).DownloadURL;
                Logger.e("URL", url);
                // Fetched as plain text. createErrorListener(callback) below resolves to the
                // FirmwareCheckCallback overload, because callback here is the field.
                StringRequest sr = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String firmWareModels) {
                        Serializer serializer = new Persister();
                        try {
                            // With strict set to false, Simple's read ignores elements and
                            // attributes that the model class does not declare.
                            FirmwareUpdateResponse response = serializer.read(FirmwareUpdateResponse.class, firmWareModels, false);
                            List<com.tallavik.android.nabu.xml.models.Module> module = response.ModuleList;
                            com.tallavik.android.nabu.xml.models.Module firmware = null;
                            for (com.tallavik.android.nabu.xml.models.Module m : module
                                    ) {
                                // If no module has this name, firmware stays null and the version
                                // lookup below throws; the catch reports that as
                                // onCheckUpdateError.
                                if (m.Name.equals("nabu firmware")) {
                                    firmware = m;
                                    break;
                                }
                            }
                            String Version1 = normalisedVersion(currentFirmwareVersion);
                            String Version2 = normalisedVersion(firmware.Version);
                            // compareTo on the padded strings orders versions part by part, and a
                            // negative result means the installed one is older. Equal and newer
                            // installed versions both go to onCurrentLatestVersion.
                            int i = Version1.compareTo(Version2);
                            if (i < 0) {
                                Logger.e("New Version Available");
                                if (callback != null) {

                                    callback.onNewfirmwareAvailable(firmware);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onCurrentLatestVersion(firmware);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onCheckUpdateError("Checking update encounters Error.");
                            }
                        }
                    }
                }, createErrorListener(callback));
                rQueue.add(sr);

            }
        };
    }

    /**
     * Uses a dot separator and a width of 3 characters per part.
     */
    public String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 3);
    }

    /**
     * Left-pads each part with spaces to maxWidth and joins them, so string order follows numeric
     * order. 1.2.10 gives "  1  2 10" and 1.10.0 gives "  1 10  0"; at the fifth character a space
     * sorts before 1, so 1.2.10 ranks lower. Parts longer than maxWidth are kept whole, and a
     * prefix such as 1.2 sorts before 1.2.0.
     */
    public String normalisedVersion(String version, String sep, int maxWidth) {
        // Pattern.LITERAL makes the separator match as plain text, so "." is not a regex wildcard.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            sb.append(String.format("%" + maxWidth + 's', split[i]));
        }
        return sb.toString();
    }

    /**
     * Needs network and a non-null module. The download always targets the same cache path,
     * NabuFirmware, and the module's checksum is handed to FileRequest with the URL.
     */
    public void DownloadNewFirmware(com.tallavik.android.nabu.xml.models.Module firmware, final FirmwareDownloadCallback callback) {
         if (Utility.isNetworkConnected(ctx)) {
             if (firmware!=null) {
                 Logger.e("Firmware Download URL", firmware.DownloadURL);
                 String fileDes = ctx.getCacheDir().getAbsolutePath() + "/" +
                         "NabuFirmware";
                 // createErrorListener(callback) here picks the FirmwareDownloadCallback overload,
                 // because this parameter hides the check callback field.
                 FileRequest fr = new FileRequest(Request.Method.GET, firmware.DownloadURL, firmware.Checksum, fileDes,
                         new Response.Listener<String>() {
                             @Override
                             public void onResponse(String s) {
                                 // s is the saved file path returned by FileRequest; a zero-length
                                 // file is reported as a failure.
                                 Logger.e("Firmware FilePath", s);
                                 File f = new File(s);
                                 if (callback != null) {
                                     if (f.length() > 0) {
                                         callback.FirmwareDownloadComplete(f);
                                     } else {
                                         callback.FirmwareDownloadFailed("File is empty.");
                                     }

                                 }
                                 Logger.e("Firmware file size ", f.length() + "");
                             }
                         }, createErrorListener(callback));
                 rQueue.add(fr);

             }else if (callback != null) {
                 callback.FirmwareDownloadFailed("Firmware not available.");
             }
         }else{
             if (callback!=null)
             callback.FirmwareDownloadFailed("No internet available.");
         }
    }

    /**
     * For download errors, the server's response body, decoded as UTF-8, becomes the failure text.
     * When there is no network response, the NullPointerException branch sends ErrorHandler's
     * message instead.
     */
    private Response.ErrorListener createErrorListener(final FirmwareDownloadCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                        if (callback != null) {
                            callback.FirmwareDownloadFailed(responseBody);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.FirmwareDownloadFailed(ErrorHandler.getErrorMessage(ctx, error));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * For errors while fetching the module list, the decoded response body is reported, or the
     * default text when no network response exists.
     */
    private Response.ErrorListener createErrorListener(final FirmwareCheckCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String responseBody = "Checking update encounters Error.";
                if (error != null) {
                    try {
                        responseBody = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        responseBody = "Unsupported Encoding Error.";
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onCheckUpdateError(responseBody);
                }

            }
        };
    }

    /**
     * Same handling as the overload above, but it reports to the callback field; the COP request
     * uses it.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String responseBody = "Checking update encounters Error.";
                if (error != null) {
                    try {
                        responseBody = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        responseBody = "Unsupported Encoding Error.";
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onCheckUpdateError(responseBody);
                }
            }


        };
    }

    /**
     * onNewfirmwareAvailable and onCurrentLatestVersion both receive the "nabu firmware" module
     * from the fetched list.
     */
    public interface FirmwareCheckCallback {
        public void onNewfirmwareAvailable(com.tallavik.android.nabu.xml.models.Module firmware);

        public void onCheckUpdateError(String ErrorCode);

        public void onCurrentLatestVersion(com.tallavik.android.nabu.xml.models.Module firmware);
    }

    /**
     * FirmwareDownloadComplete is called only with a file whose length is above zero.
     */
    public interface FirmwareDownloadCallback {
        public void FirmwareDownloadComplete(File file);

        public void FirmwareDownloadFailed(String error);
    }
}
