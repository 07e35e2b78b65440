package com.tallavik.android.nabu.utilities;

import java.util.UUID;

public final class Constants {

    /** COP service that hands out the upload ticket for a band's data file. */
    public static final String COP_SERVER_URL = "https://cop.razersynapse.com/1/upload/put";

    /** COP service that names the newest firmware of a product. */
    public static final String FIRMWARE_SERVER_URL = "https://firmware.razersynapse.com/1/product/get";

    /** The Nabu API that hears of finished uploads. */
    public static final String MISO_SERVER_URL = "https://nabu.razersynapse.com";
    /**
     * Appended to MISO_SERVER_URL, which ends without a slash, so this path starts with one.
     */
    public static final String NOTIFY_UPLOAD = "/api/upload.json";

    /** The service UUID that a Nabu band advertises. */
    public static final UUID NABU_UUID = UUID.fromString("6e616275-0000-4000-8000-00006e616275");

    private Constants() {
    }
}
