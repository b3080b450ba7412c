package com.calnefen.recokit.script.iink;

/**
 * Source of the recognition engine's application certificate when the client sends none.
 */
public final class CertificateProvider {

    private CertificateProvider() {
    }

    /**
     * No certificate is bundled with this build, so there is none to give: null is returned and
     * Engine.create refuses to create the engine, which the recognizer reports to its listener.
     */
    public static byte[] getDefaultCertificate() {
        return null;
    }
}
