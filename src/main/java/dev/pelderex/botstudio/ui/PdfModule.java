/*
 * Builds a Swing panel that shows a document page inside a scroll pane, with a toolbar above it
 * for zoom, page navigation, text search and toggling crop-area visibility. The constructor
 * creates the page panel and then the toolbar, and toolbar events reach actionPerformed, which
 * dispatches on the event source to helpers that drive the page panel. Search state is shared
 * between calls in searchWord, currentWord and entrys: a new query rebuilds the match list, and
 * repeating the same query steps through it with wraparound. loadDocumentFile resets page, zoom
 * and search, and enables search only when the page panel reports parsed entries.
 */
package dev.pelderex.botstudio.ui;

import com.google.gson.Gson;

import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.parser.Entry;
import dev.pelderex.botstudio.BotStudio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class PdfModule extends JPanel implements ActionListener, MouseWheelListener, MouseListener, MouseMotionListener {
    /**
     * Index into the zoom options; position 2 is the "100%" entry, which loadDocumentFile selects
     * for each new document.
     */
    private Integer ZOOM_START_INDEX_100_P = 2;

    // Panel com o PDF carregado
    private PdfScrapperPanel pdfScrapperPanel;

    // Componentes do toolBar
    private JComboBox selectZoom;
    private JTextField pageField;
    /**
     * Its placeholder text, 14 spaces followed by "Search", is compared literally by the search
     * and click handlers, so changing it here means changing those checks too.
     */
    private JIconTextField searchField;
    private JButton buttonBackWord;
    private JButton buttonNextWord;
    private JButton buttonBackPage;
    private JButton buttonNextPage;
    private JCheckBox buttonVisibilityCropAreas;
    private JLabel totalPages;
    private JLabel totalWords;

    // Tamanho da tela
    private Integer screenWidth;
    private Integer screenHeight;

    // Listener dos eventos do PDF Scrapper
    private PdfModuleListener listener;

    private JScrollPane scroll;

    /**
     * Query that entrys was built for; any different text, or null after loading a document, makes
     * the next search rebuild the list.
     */
    private String searchWord;
    /**
     * Zero-based position in entrys of the match currently shown.
     */
    private Integer currentWord;
    private List<Entry> entrys;

    /**
     * The fields are assigned before loadGUI because the page panel is created with the screen
     * size and listener.
     */
    public PdfModule(Integer screenWidth, Integer screenHeight, PdfModuleListener listener) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.listener = listener;
        loadGUI();
    }

    /**
     * Carrega a GUI
     */
    private void loadGUI() {
        createPanelPdfScrapper();
    }

    /**
     * Creates the options bar
     */
    private JToolBar createPdfOptionsBar() {
        JToolBar pdfBarOptions = new JToolBar();

        String[] zoomOptions = { "50%", "75%", "100%", "125%", "150%", "175%","200%","300%","400%"};

        selectZoom = new JComboBox(zoomOptions);
        selectZoom.addActionListener(this);
        selectZoom.addMouseListener(this);
        selectZoom.setMaximumSize(new Dimension(100, 30));
        selectZoom.setAlignmentX(JComboBox.CENTER_ALIGNMENT);

        pdfBarOptions.add(selectZoom, BorderLayout.CENTER);

        buttonBackPage = new JButton();
        buttonBackPage.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("left-arrow.png")));
        buttonBackPage.setFocusable(false);
        buttonBackPage.addActionListener(this);
        buttonBackPage.addMouseListener(this);
        buttonBackPage.setMaximumSize(new Dimension(30, 30));
        pdfBarOptions.add(buttonBackPage, BorderLayout.CENTER);


        pageField = new JTextField(4);
        pageField.setText("0");
        pageField.addActionListener(this);
        pageField.addMouseListener(this);
        pageField.setMaximumSize(new Dimension(50, 30));
        pageField.setAlignmentX(JTextField.CENTER_ALIGNMENT);
        pdfBarOptions.add(pageField, BorderLayout.CENTER);

        totalPages = new JLabel("/ 0");
        totalPages.setMaximumSize(new Dimension(50, 30));
        totalPages.addMouseListener(this);
        pdfBarOptions.add(totalPages, BorderLayout.CENTER);

        buttonNextPage = new JButton();
        buttonNextPage.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("right-arrow.png")));
        buttonNextPage.setFocusable(false);
        buttonNextPage.addActionListener(this);
        buttonNextPage.addMouseListener(this);
        buttonNextPage.setMaximumSize(new Dimension(30, 30));
        pdfBarOptions.add(buttonNextPage, BorderLayout.CENTER);
        pdfBarOptions.addSeparator(new Dimension(30, 30));

        searchField = new JIconTextField("              Search", 15);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {

                if (evt.getKeyCode() != KeyEvent.VK_ENTER) {
                    // Any key other than Enter repaints the module with a transparent background;
                    // Enter is left to the field's action listener, which starts a search.
                    PdfModule.this.setBackground(new Color(0, 0, 0, 0));
                    PdfModule.this.validate();
                    PdfModule.this.repaint();
                }

            }
        });


        searchField.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("search.png")));
        searchField.addActionListener(this);
        searchField.addMouseListener(this);
        searchField.addMouseListener(this);
        searchField.setAlignmentX(JIconTextField.CENTER_ALIGNMENT);
        searchField.setOpaque(false);
        pdfBarOptions.add(searchField, BorderLayout.CENTER);



        totalWords = new JLabel("");
        totalWords.setMaximumSize(new Dimension(30, 30));
        totalWords.addMouseListener(this);
        pdfBarOptions.add(totalWords, BorderLayout.CENTER);

        buttonBackWord = new JButton();
        buttonBackWord.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("up-arrow.png")));
        buttonBackWord.setFocusable(false);
        buttonBackWord.addActionListener(this);
        buttonBackWord.addMouseListener(this);
        buttonBackWord.setMaximumSize(new Dimension(30, 30));
        pdfBarOptions.add(buttonBackWord, BorderLayout.CENTER);

        buttonNextWord = new JButton();
        buttonNextWord.setIcon(new ImageIcon(BotStudio.class.getClassLoader().getResource("down-arrow.png")));
        buttonNextWord.setFocusable(false);
        buttonNextWord.addActionListener(this);
        buttonNextWord.addMouseListener(this);
        buttonNextWord.setMaximumSize(new Dimension(30, 30));
        pdfBarOptions.add(buttonNextWord, BorderLayout.CENTER);
        pdfBarOptions.addSeparator(new Dimension(30, 30));


        buttonVisibilityCropAreas = new JCheckBox("Show Selections", true);
        buttonVisibilityCropAreas.addActionListener(this);
        buttonVisibilityCropAreas.addMouseListener(this);
        pdfBarOptions.add(buttonVisibilityCropAreas, BorderLayout.CENTER);


        // Replaces the toolbar's layout so the controls sit in one centered row.
        pdfBarOptions.setLayout(new FlowLayout(FlowLayout.CENTER));


        // Clicks on the toolbar itself reach mouseClicked, which restores the search placeholder
        // when the field was left empty.
        pdfBarOptions.addMouseListener(this);
        return pdfBarOptions;
    }

    /**
     * Panel pdf scrapper
     */
    private void createPanelPdfScrapper() {
        setLayout(new BorderLayout());
        pdfScrapperPanel = new PdfScrapperPanel(screenWidth, screenHeight, listener);
        // Wheel events over the page are handled by mouseWheelMoved, which scrolls in fixed steps.
        pdfScrapperPanel.addMouseWheelListener(this);
        pdfScrapperPanel.addMouseListener(this);
        scroll = new JScrollPane(pdfScrapperPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(scroll, BorderLayout.CENTER);
        add(createPdfOptionsBar(), BorderLayout.PAGE_START);
    }

    /**
     * Atualiza a imagem mostrada na tela
     */
    public void updateImage(BufferedImage image) {
        pdfScrapperPanel.updateImage(image);
    }

    /**
     * Reseta o PDF Scrapper
     */
    public void reset() {
        pdfScrapperPanel.reset();
    }

    /**
     * Carrega o arquivo de documento
     */
    public void loadDocumentFile(File file) {
        pdfScrapperPanel.loadDocumentFile(file);
        pageField.setText("1");
        totalPages.setText("/ " + pdfScrapperPanel.getNumberOfPages());
        selectZoom.setSelectedIndex(ZOOM_START_INDEX_100_P);
        searchField.setText("");
        totalWords.setText("");
        // Matches of the previous document are not reused.
        searchWord = null;
        // Search controls are enabled only when the page panel has entries for this document,
        // because searchWordList streams over that list.
        var enable = pdfScrapperPanel.getCurrentEntries() != null;
        searchField.setEnabled(enable);

        buttonBackWord.setEnabled(enable);
        buttonNextWord.setEnabled(enable);
        totalWords.setEnabled(enable);
    }

    /**
     * Muda o zoom da imagem sendo mostrada
     */
    private void setZoom() {
        // The selected label is turned into a factor, e.g. "125%" gives 125 / 100 = 1.25.
        String zoomSelected = String.valueOf(selectZoom.getSelectedItem()).replace("%", "");
        float zoomFactor = Integer.parseInt(zoomSelected) / 100f;
        pdfScrapperPanel.setZoom(zoomFactor);
        centerScrollBar(false);
    }

    /**
     * Centraliza a scrollbar do pdf scrapper
     *
     * @param top se verdadeiro, posiciona a scrollbar vertical no topo
     */
    private void centerScrollBar(boolean top) {
        // Obtém o retângulo que representa a área visível da imagem na tela
        Rectangle bounds = scroll.getViewport().getViewRect();

        // Calcula as coordenadas x e y do centro da imagem dentro do JScrollPane
        Dimension size = scroll.getViewport().getViewSize();
        // Offsets that center the viewport on the view, e.g. a 2000 px wide view in an 800 px
        // viewport gives x = (2000 - 800) / 2 = 600.
        int x = (size.width - bounds.width) / 2;
        int y = (size.height - bounds.height) / 2;

        // Ajusta a posição do JScrollPane para que a imagem fique centralizada
        scroll.getViewport().setViewPosition(new Point(x, top ? 0 : y));

    }

    /**
     * Finds the entries containing the searched text, ignoring case and accents.
     * Multi-word searches combine consecutive entries on the same page into a single entry.
     */
    private List<Entry> searchWordList(List<Entry> allentrys, String word) {
        // The query is split on whitespace and each word loses non-word characters; a one-word
        // query is matched with the whole query text as typed, a longer one starts from its first
        // cleaned word.
        var words = word.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            words[i] = words[i].replaceAll("[^\\w]", "");
        }
        // Both sides are lowercased, NFD-normalized and stripped of non-ASCII characters, so
        // accents are ignored, e.g. "Ação" becomes "acao" and matches entries containing "acao".
        Stream<Entry> stream = allentrys.stream().filter(e -> Normalizer.normalize(e.getText().toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").contains(Normalizer.normalize(words.length > 1 ? words[0].toLowerCase() : word.toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")));
        if (words.length > 1) {
            DocumentParser parser = new DocumentParser();
            // Entries whose text contains the first word are the candidate starting points of a
            // phrase match.
            List<Entry> list = (List) Arrays.asList(stream.toArray());
            List<Entry> entrys = new ArrayList<Entry>();
            for (var w : list) {
                Entry atemp[] = new Entry[words.length];
                atemp[0] = w;
                // Uses the entry's index as its position in allentrys. Every following word must be
                // on the first word's page.
                int page = w.getPage();
                // Each following word must be contained in the entry at the next consecutive
                // position. Any mismatch, or the end of the list, discards this candidate.
                for (int i = w.getIndex().intValue() + 1; i < w.getIndex().intValue() + words.length; i++) {
                    var a = i - w.getIndex().intValue();
                    if (i >= allentrys.size() || page != allentrys.get(i).getPage() || !Normalizer.normalize(allentrys.get(i).getText().toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").contains(Normalizer.normalize(words[a].toLowerCase(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""))) {
                        atemp = null;
                        break;
                    }
                    atemp[a] = allentrys.get(i);
                }
                if (atemp != null) {
                    // The parser merges the phrase's entries into one; the Gson round trip yields
                    // a new Entry object, whose page is then set to the first word's page.
                    Entry temp = parser.combinedEntries(atemp);
                    Gson gson = new Gson();
                    Entry wtemp = gson.fromJson(gson.toJson(temp), Entry.class);
                    wtemp.setPage(page);
                    entrys.add(wtemp);

                }
            }
            return entrys;
        } else {
            // Each entry containing the single query is a separate match.
            List<Entry> entrys = (List) Arrays.asList(stream.toArray());
            return entrys;
        }

    }

    /**
     * Find the next instance of an occurrence of the pattern in the pdf displayed
     */
    private void findNextWord(String word) {

        // Clears the red no-match tint left by an earlier search before trying again.
        searchField.setBackground(new Color(0, 0, 0, 0));
        searchField.validate();
        repaint();
        // Empty text and the placeholder text do not search.
        if (word.equals("") || word.equals("              Search")) return;

        // A new query rebuilds the list and starts at the first match; the same query advances one
        // step and wraps past the end, e.g. with 3 matches 2 becomes 3 and then 0, and an index of
        // -1 becomes 1.
        if (!word.equals(searchWord)) {
            currentWord = 0;
            searchWord = word;
            entrys = searchWordList(pdfScrapperPanel.getCurrentEntries(), word);
        } else {
            if (currentWord >= 0) {
                currentWord++;
            }
            if (currentWord == entrys.size()) {
                currentWord = 0;
            }
            if (currentWord < 0) currentWord += 2;
        }
        // With no matches the field is tinted red and the page and counter are left as they were.
        if (entrys.size() == 0)
            searchField.setBackground(new Color(245, 0, 0, 21));
        else {
            searchField.setBackground(new Color(0, 0, 0, 0));
            // Counter shows the 1-based position with two digits, e.g. "03/12".
            totalWords.setText(String.format("%02d", currentWord + 1) + "/" + String.format("%02d", entrys.size()));

            var e = entrys.get(currentWord);
            int page = e.getPage();
            pdfScrapperPanel.setPage(page);
            // Entry pages are zero-based, the page field is 1-based.
            pageField.setText("" + (page + 1));
            // Scrolls so the match's corners p1 and p3 are visible, then highlights the same
            // rectangle.
            setScrollPosition(e.p1.x, e.p1.y, e.p3.x, e.p3.y);
            selectWord(e.p1, e.p3);
        }
    }

    /**
     * Mirrors findNextWord, stepping backwards through the same match list and showing the match
     * the same way.
     */
    private void findPreviousWord(String word) {

        searchField.setBackground(new Color(0, 0, 0, 0));
        searchField.validate();
        repaint();

        if (word.equals("") || word.equals("              Search")) return;

        // A new query starts at the last match, so the first backward step shows the end of the
        // list.
        if (!word.equals(searchWord)) {
            searchWord = word;
            entrys = searchWordList(pdfScrapperPanel.getCurrentEntries(), word);
            currentWord = entrys.size() - 1;
        } else {
            // Stepping back wraps from the first match to the last, e.g. with 4 matches 0 becomes
            // -1 and then 3.
            if (currentWord <= entrys.size() - 1) {
                currentWord--;
            }
            if (currentWord < 0) currentWord = entrys.size() - 1;
            if (currentWord == entrys.size()) currentWord -= 2;
        }
        if (entrys.size() == 0)
            searchField.setBackground(new Color(245, 0, 0, 21));
        else {
            searchField.setBackground(new Color(0, 0, 0, 0));
            totalWords.setText(String.format("%02d", currentWord + 1) + "/" + String.format("%02d", entrys.size()));

            var e = entrys.get(currentWord);
            int page = e.getPage();
            pdfScrapperPanel.setPage(page);
            pageField.setText("" + (page + 1));
            setScrollPosition(e.p1.x, e.p1.y, e.p3.x, e.p3.y);
            selectWord(e.p1, e.p3);
        }
    }

    /**
     * Change the scroll position given two points
     */
    private void setScrollPosition(int x1, int y1, int x2, int y2) {
        // Match points are in unzoomed page coordinates and are scaled by the current zoom, e.g.
        // at 150% the point (200, 400) becomes (300, 600).
        String zoomSelected = String.valueOf(selectZoom.getSelectedItem()).replace("%", "");
        float zoomFactor = Integer.parseInt(zoomSelected) / 100f;
        Rectangle r = pdfScrapperPanel.getVisibleRect().getBounds();
        x1 = (int) (x1 * zoomFactor);
        y1 = (int) (y1 * zoomFactor);
        x2 = (int) (x2 * zoomFactor);
        y2 = (int) (y2 * zoomFactor);
        // If the first corner is out of view the vertical bar jumps to it, and if the opposite
        // corner is then still hidden it jumps to that one; the visible rectangle is read again
        // after each move because scrolling changes it.
        if (!r.contains(x1, y1)) {
            scroll.getVerticalScrollBar().setValue(y1);
            r = pdfScrapperPanel.getVisibleRect().getBounds();
            if (!r.contains(x2, y2)) {
                scroll.getVerticalScrollBar().setValue(y2);
                r = pdfScrapperPanel.getVisibleRect().getBounds();
            }
        }
        // The same two-step check is then made horizontally.
        if (!r.contains(x1, y1)) {
            scroll.getHorizontalScrollBar().setValue(x1);
            r = pdfScrapperPanel.getVisibleRect().getBounds();
            if (!r.contains(x2, y2)) {
                scroll.getHorizontalScrollBar().setValue(x2);
            }
        }
    }

    /**
     * Select the word in a range and marks it in the document
     */
    private void selectWord(Point p1, Point p2) {
        pdfScrapperPanel.selectWord(p1, p2);
    }

    /**
     * Change the current page of the PDF displayed on screen
     *
     * @param pos offset relative to the current page
     */
    private void setPage(int pos) {
        // The offset is applied to the current zero-based page; a result before the first or past
        // the last page is ignored.
        var page = pdfScrapperPanel.getCurrentPage() + pos;
        if (page < 0 || page > pdfScrapperPanel.getNumberOfPages() - 1) {
            return;
        }
        pdfScrapperPanel.setPage(page);
        pageField.setText("" + (page + 1));
        // Keeps the horizontal centering but puts the new page's top in view.
        centerScrollBar(true);
    }

    /**
     * Change the current page of the PDF displayed on screen based on what the user types in
     */
    private void setPage() {
        // The field is read as 1-based. An out-of-range number or text that is not a number is
        // ignored and the typed text stays in the field.
        int page;
        try {
            page = Integer.parseInt(pageField.getText()) - 1;
        } catch (NumberFormatException e) {
            return;
        }
        if (page < 0 || page > pdfScrapperPanel.getNumberOfPages() - 1) {
            return;
        }
        pdfScrapperPanel.setPage(page);
        centerScrollBar(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatch is by identity of the source component; Enter in the search field and the
        // down-arrow button both run findNextWord.
        if (selectZoom == e.getSource()) {
            setZoom();
        } else if (buttonBackPage == e.getSource()) {
            setPage(-1);
        } else if (buttonNextPage == e.getSource()) {
            setPage(1);
        } else if (pageField == e.getSource()) {
            setPage();
        } else if (buttonBackWord == e.getSource()) {
            findPreviousWord(searchField.getText());
        } else if (buttonNextWord == e.getSource()) {
            findNextWord(searchField.getText());
        } else if (searchField == e.getSource()) {
            findNextWord(searchField.getText());
        } else if (buttonVisibilityCropAreas == e.getSource()) {
            pdfScrapperPanel.setCropVisibility(buttonVisibilityCropAreas.isSelected());
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Shift turns the wheel into horizontal scrolling; each event moves 10 px in the sign's
        // direction regardless of the wheel amount, and zero units count as backward.
        if (e.isShiftDown()) {
            if (e.getUnitsToScroll() > 0) {
                scroll.getHorizontalScrollBar().setValue(scroll.getHorizontalScrollBar().getValue() + 10);
            } else {
                scroll.getHorizontalScrollBar().setValue(scroll.getHorizontalScrollBar().getValue() - 10);
            }
            repaint();
        } else {
            if (e.getUnitsToScroll() > 0) {
                scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getValue() + 10);
            } else {
                scroll.getVerticalScrollBar().setValue(scroll.getVerticalScrollBar().getValue() - 10);
            }
            repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {

        searchField.validate();
        repaint();
        // Nothing changes while search is disabled, i.e. when the loaded document has no entries.
        if (!searchField.isEnabled()) {
            return;
        }
        String text = searchField.getText();
        // A click in the search field clears the placeholder so the user can type.
        if (e.getSource() == searchField) {
            if (text.equals("              Search")) {
                searchField.setText("");
                searchField.setBackground(new Color(0, 0, 0, 0));
            }
        } else {
            // A click anywhere else with an empty field restores the placeholder, clears the match
            // counter and resets the page panel.
            if (text.equals("")) {
                searchField.setText("              Search");
                totalWords.setText("");
                pdfScrapperPanel.reset();
                searchField.setBackground(new Color(0, 0, 0, 0));
            }

            // Turning focusability off and back on moves keyboard focus away from the search field
            // if it had it.
            searchField.setFocusable(false);
            searchField.setFocusable(true);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (e.getSource() == scroll) {
            repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }


}
