/*
 * Lets the user pick a Tesseract language from links scraped off the tessdata repository page and
 * downloads that language's .traineddata file into the Tesseract folder. getDownloadLinks has to
 * have filled LINKS before the dialog is built; otherwise the combo box is empty and Download
 * stays disabled. The constructor builds and shows the modal dialog. Download starts a SwingWorker
 * whose background step streams the file while polling the shared volatile cancel flag. Its done
 * step then either deletes the partial file or records the language in downloadedLanguage and
 * closes the dialog.
 */
package dev.pelderex.botstudio.ui;

import dev.pelderex.botstudio.controller.FileController;
import dev.pelderex.botstudio.controller.PreferencesController;
import dev.pelderex.botstudio.util.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ModalDownloadOcr extends JDialog implements ActionListener {
	
	private JButton downloadButton;
	private JButton cancelButton;
	private JProgressBar progressBar;
	private JComboBox selectLanguage;
	/**
	 * Starts null. A successful download sets it to the language name before dispose, and the
	 * close listener turns a remaining null into "".
	 */
	public static String downloadedLanguage;
	/**
	 * Set by the Cancel button on the event thread and by every error path in download, and read
	 * by the worker thread; done() resets it to false after acting on it.
	 */
	private volatile boolean cancel = false;
	/**
	 * Maps a language name (link text without ".traineddata") to its href with "blob" replaced by
	 * "raw". It is written once by the fetch thread in getDownloadLinks.
	 */
	private static volatile HashMap<String, String> LINKS;
	
	public ModalDownloadOcr(JFrame parent) {
		super(parent, "Download OCR Language");
		loadGUI();
	}

	private void loadGUI() {
		Container container = getContentPane();
		container.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		List<String> names = new ArrayList<>();
		if (LINKS != null) {
			for (String key : LINKS.keySet() )
		        names.add(key);
			// Sort the names of languages in ascending order.
			names.sort(Comparator.<String>naturalOrder());
		}
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setPreferredSize(new Dimension(300, 40));
		
		selectLanguage = new JComboBox(names.toArray(new String[0]));
		selectLanguage.addActionListener(this);
		selectLanguage.setPreferredSize(new Dimension(180, 25));
		// The stored language is usually absent, because getDownloadLinks drops languages already
		// on disk; the selection then stays on the first name.
		selectLanguage.setSelectedItem(PreferencesController.gi().getOcrLanguage());
		
		panel.add(selectLanguage);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setPreferredSize(new Dimension(300, 30));
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(180, 25));
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		
		panel.add(progressBar);
		container.add(panel);
		
		panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.setPreferredSize(new Dimension(300, 30));
		
		downloadButton = new JButton("Download");
		downloadButton.addActionListener(this);
		// Keeps performDownload from running with no selected item when LINKS was null or empty.
		downloadButton.setEnabled(!names.isEmpty());
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(false);
		
		panel.add(downloadButton);
		panel.add(cancelButton);
		container.add(panel);
		
		this.setSize(300, 160);
		UIUtils.centerWindow(this);
        this.setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Guarantees downloadedLanguage is non-null once the dialog has closed, whether or not
		// anything was downloaded.
		addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
            	if (downloadedLanguage == null)
            		downloadedLanguage = "";
            }
        });
		this.setVisible(true);
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == downloadButton) {
			performDownload();
            
        } else if (e.getSource() == cancelButton) {
        	// Only raises the flag; the worker stops at its next chunk, and done() deletes the
        	// partial file.
        	cancel = true;
        }
	}


	private void performDownload() {
		
		String ocr_language = selectLanguage.getSelectedItem().toString();
		String url = LINKS.get(ocr_language);
		// For "eng" this yields <tesseractFolder>/eng.traineddata, the name getDownloadLinks
		// strips back to "eng" to skip it next time.
		String output = FileController.tesseractFolder.getPath() + "/" + ocr_language + ".traineddata";
		
		downloadButton.setEnabled(false);
		selectLanguage.setEnabled(false);
		cancelButton.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		SwingWorker s = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
            	// The scraped href carries no host, so the GitHub host is prepended here.
            	download("https://github.com" + url, output);
                return null;
            }
            @Override
            protected void done() {
            	// Runs on the event thread after the background step ends, restoring the controls
            	// and beeping in both outcomes.
            	progressBar.setValue(progressBar.getMinimum());
            	downloadButton.setEnabled(true);
            	selectLanguage.setEnabled(true);
            	cancelButton.setEnabled(false);
            	setCursor(null);
            	Toolkit.getDefaultToolkit().beep();
            	// cancel is true both for a user cancel and for any error in download, so a
            	// failure also removes the file and leaves the dialog open for another try.
            	if (cancel) {
            		File fileOut = new File(output);
        			if (fileOut.exists())
        				fileOut.delete();
        			cancel = false;
            	} else {
            		downloadedLanguage = ocr_language;
					cancel = false;
					dispose();
            	}
            }
		};
		s.execute();
	}
	
	/*
	 * Downloads the remote file to the local path, updating the progress bar
	 * and stopping as soon as the download is cancelled.
	 */
	private void download(String remotePath, String localPath) {
		
        BufferedInputStream in = null;
        FileOutputStream out = null;
        
        // These repeated checks let a cancel pressed during connection setup skip the remaining
        // network work; done() still sees cancel true and cleans up.
        if (cancel)
        	return;
        
        try {
            URL url = new URL(remotePath);
            URLConnection conn = url.openConnection();
            int size = conn.getContentLength();
            
            if (cancel)
            	return;
            
            // getContentLength returns -1 when the server gives no length, which is treated as a
            // failed connection.
            if (size<0) {
            	alertMessage("Error with the connection with the server.", JOptionPane.ERROR_MESSAGE);
            	cancel = true;
            	return;
            }
            
            if (cancel)
            	return;
            
            in = new BufferedInputStream(url.openStream());
            out = new FileOutputStream(localPath);
            byte data[] = new byte[1024];
            int count;
            double sumCount = 0.0;
            
            if (cancel)
            	return;
            
            // The flag is tested after each read, so a chunk read after cancelling is not written.
            while ((count = in.read(data, 0, 1024)) != -1 && !cancel) {
                out.write(data, 0, count);
                sumCount += count;
                // A zero length gets past the earlier check, but the first chunk read then sets
                // cancel.
                if (size > 0) {
                    // For example, with size 2048 the first 1024-byte chunk gives floor(1024 /
                    // 2048 * 100) = 50.
                    int percentage = (int)Math.floor(sumCount / size * 100.0);
                    progressBar.setValue(percentage);
                    this.revalidate();
					this.repaint();
                }
                else
                	cancel = true;
            }
            if (cancel) {
            	return;
            }
        } catch (MalformedURLException e1) {
        	alertMessage("Error: Server not founded.", JOptionPane.ERROR_MESSAGE);
        	cancel = true;
        } catch (IOException e) {
            e.printStackTrace();
            alertMessage("Error downloading the file.", JOptionPane.ERROR_MESSAGE);
            cancel = true;
        } finally {
            // The finally block closes both streams on every path, early returns included; a
            // failed close of the output counts as a cancel so the file gets deleted.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                	alertMessage("Error closing the connection with the server.", JOptionPane.ERROR_MESSAGE);
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                	alertMessage("Error writing the file.", JOptionPane.ERROR_MESSAGE);
                	cancel = true;
                }
            }
        }
    }
	
	/**
	 * Shows a separate frame whose OK button opens the message. Closing that frame disposes it.
	 */
	private void alertMessage(String message, int messageType) {
    	JFrame frame = new JFrame("");
	    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    JPanel panel = new JPanel();
	    LayoutManager layout = new FlowLayout();
	    panel.setLayout(layout);
	    JButton button = new JButton("OK");
	    button.addActionListener( 
	      new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	JOptionPane.showMessageDialog(frame, message, "", messageType);
	        }
	      }
	    );
	    panel.add(button);
	    frame.getContentPane().add(panel, BorderLayout.CENTER);
	    frame.setSize(560, 200);
	    frame.setLocationRelativeTo(null);
	    frame.setVisible(true);    
    }
	
	/*
	 * Fetches the download links in a background thread and filters out any
	 * language that has already been downloaded.
	 */
	public static void getDownloadLinks() {
		// A failed fetch leaves LINKS null, so a later call tries again.
		if (LINKS == null) {
			Thread t = new Thread(() -> {
				try {
					Document doc = Jsoup.connect("https://github.com/tesseract-ocr/tessdata").get();
					Elements elements = doc.select("a");
					HashMap<String, String> links = new HashMap<String, String>();
					for (Element element : elements) { 
						// Keeps only anchors whose text names a .traineddata file and whose href
						// is a blob page for one.
						if (element.text().contains(".traineddata") && element.attr("href").contains("blob") && element.attr("href").contains(".traineddata")) {
							// Swapping "blob" for "raw" points the link at the file's bytes
							// instead of GitHub's HTML viewer page.
							links.put(element.text().replace(".traineddata", ""), element.attr("href").replace("blob", "raw"));				
						}
					}
					//Skip languages already present in the tesseract folder
					File[] languages = FileController.tesseractFolder.listFiles();
					if (languages !=null) {
						for (File file : languages) {						
							// The regex drops the last extension, for example "eng.traineddata"
							// becomes "eng"; a name without a dot is left whole.
							links.remove(file.getName().replaceFirst("[.][^.]+$", ""));
						}
					}
					// The map is published only after filtering, so the dialog never reads a
					// half-built map.
					LINKS = links;
				} catch (IOException e) { 
					e.printStackTrace();
				}
			});
			t.start();
		}
	}
}
