package dev.pelderex.botstudio.ui;

/**
 * Interface que trata das informações recebidas do pdf sendo editado no PDF Scrapper.
 */
public interface PdfModuleListener {

    /**
     * Receives a pdfScrapper string with corners (x1, y1) and (x2, y2).
     */
    void pdfScrapper(String pdfScrapper, double x1, double y1, double x2, double y2);
}
