package dev.pelderex.botstudio.ui;

/**
 * Interface que trata das informações recebidas do pdf sendo editado no PDF Scrapper.
 */
public interface PdfModuleListener {

    /**
     * Receives the anchorText with p1DiffX, p1DiffY, p3DiffX and p3DiffY.
     */
    void pdfScrapper(String anchorText, double p1DiffX, double p1DiffY, double p3DiffX, double p3DiffY);
}
