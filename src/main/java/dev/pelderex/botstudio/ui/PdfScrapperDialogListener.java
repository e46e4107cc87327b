package dev.pelderex.botstudio.ui;

/**
 * Called by PdfScrapperDialog with the anchor text when it is submitted.
 */
public interface PdfScrapperDialogListener {

    /**
     * Submeter PDF Scrapper
     * @param anchorText texto âncora informado
     */
    void pdfScrapperAction(String anchorText);
}
