/*
 * Builds a Swing window that collects a story URL, a destination folder and a story name, then
 * runs the archive download off the event thread. main lays out three input rows and a control
 * row, restores the last chosen folder from a stored property, and wires the Browse and Start
 * handlers. Start checks the input, disables itself, resets the progress bar and launches an
 * ArchiveWorker. The worker calls StoryArchiver.downloadStory in the background and, when it
 * finishes, reports the outcome and re-enables Start. The components are static so the worker and
 * StoryArchiver can reach them directly.
 */
package com.weldemex.storyarchiver;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * The Graphical User Interface (OMG BBQ!!) that actually puts a GUI on
 * the StoryArchiver code.
 * 
 */
public class ArchiverUI {
    /**
     * Property key for the last folder chosen; it is read once at startup and written after each
     * approved Browse.
     */
    static final String DEFAULT_DIR = "storyArchiver.defaultDir";
    static JTextField storyURL = new JTextField();
    static JTextField destinationFolder = new JTextField();
    static JTextField archiveName = new JTextField();
    static JTextField resultMessage = new JTextField();
    /**
     * Shared with StoryArchiver, which sets the maximum to 20 per page on the first page and adds
     * 1 per archived post, so the value counts posts.
     */
    static JProgressBar progressBar = new JProgressBar();
    static JButton startButton = new JButton("Start");
    static JFrame frame = new JFrame("Weldemex Story Archiver");
    
    public static void main(String[] args) {
        
        Container contentPane = frame.getContentPane();
        
        JPanel mainPanel = new JPanel();
        contentPane.add(mainPanel);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        JPanel inputFields = new JPanel();
        JPanel controlField = new JPanel();
        mainPanel.add(inputFields);
        mainPanel.add(new JSeparator());
        mainPanel.add(controlField);
        
        // The 20-pixel maximum height stops the vertical BoxLayout from stretching the fields to
        // fill spare window height.
        storyURL.setMaximumSize(new Dimension(1000, 20));
        destinationFolder.setMaximumSize(new Dimension(1000, 20));
        archiveName.setMaximumSize(new Dimension(1000, 20));
        
        storyURL.setColumns(50);
        destinationFolder.setColumns(40);
        archiveName.setColumns(50);
        
        resultMessage.setMaximumSize(new Dimension(1000, 20));
        progressBar.setMaximumSize(new Dimension(1000, 20));

        inputFields.setLayout(new BoxLayout(inputFields, BoxLayout.Y_AXIS));
        
        JPanel urlLine = new JPanel();
        JPanel folderLine = new JPanel();
        JPanel archiveNameLine = new JPanel();
        
        // The first row gets a 20-pixel top inset and the last row a 20-pixel bottom inset,
        // padding the whole input block.
        urlLine.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
        folderLine.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        archiveNameLine.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
        
        urlLine.setLayout(new BoxLayout(urlLine, BoxLayout.X_AXIS));
        folderLine.setLayout(new BoxLayout(folderLine, BoxLayout.X_AXIS));
        archiveNameLine.setLayout(new BoxLayout(archiveNameLine, BoxLayout.X_AXIS));
        
        inputFields.add(urlLine);
        inputFields.add(folderLine);
        inputFields.add(archiveNameLine);

        // Trailing spaces pad each label so the three fields start at roughly the same horizontal
        // position.
        urlLine.add(new JLabel("Story URL:                  "));
        urlLine.add(storyURL);
        
        JFileChooser destinationChooser = new JFileChooser();
        destinationChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        // Read-only, so the folder text comes only from the stored default or from Browse.
        destinationFolder.setEditable(false);
        
        // Try to set default directory
        String defaultDirProp = Utils.getProperty(DEFAULT_DIR);
        // A stored folder that no longer exists is ignored, leaving the field empty so Start asks
        // for Browse.
        if (defaultDirProp != null) {
            File defaultDir = new File(defaultDirProp);
            if (defaultDir.exists()) {
                destinationFolder.setText(defaultDirProp);
                destinationChooser.setCurrentDirectory(defaultDir);
            }
        }
        
        JButton browseButton = new JButton("Browse");
        class BrowseHandler implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // Only an approved choice updates the field and is saved as the next run's default
                // folder.
                if (destinationChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    String theChosenOne = destinationChooser.getSelectedFile().getAbsolutePath();
                    destinationFolder.setText(theChosenOne);
                    Utils.setProperty(DEFAULT_DIR, theChosenOne);
                }
            }
        }
        browseButton.addActionListener(new BrowseHandler());
                
        JPanel browseLine = new JPanel();
        
        browseLine.setLayout(new BoxLayout(browseLine, BoxLayout.X_AXIS));
        browseLine.add(destinationFolder);
        browseLine.add(browseButton);
        
        folderLine.add(new JLabel("Destination Folder:   "));
        folderLine.add(browseLine);
        
        archiveNameLine.add(new JLabel("Story Name:               "));
        archiveNameLine.add(archiveName);
        
        class ButtonHandler implements ActionListener {
            
            public void actionPerformed(ActionEvent e) {
                try {
                    // The URL object is built only to check syntax and then dropped; empty text,
                    // for example, fails with a "no protocol" message.
                    new URL(storyURL.getText());
                } catch (MalformedURLException mue) {
                    JOptionPane.showMessageDialog(frame, "The given URL is invalid: " + mue.getMessage());
                    return;
                }
                // The field is empty until a folder is picked, and the separator appended below
                // would then put the archive at the filesystem root.
                if (destinationFolder.getText().isEmpty()) {
                    JOptionPane.showMessageDialog(frame, "Choose a destination folder with Browse.");
                    return;
                }
                
                // Start stays disabled until ArchiveWorker.done re-enables it, so only one run is
                // active at a time.
                startButton.setEnabled(false);
                // Resetting to 0 makes the bar's value count just this run's posts, which done()
                // reports.
                progressBar.setValue(0);
                resultMessage.setText("");
                frame.setCursor(Cursor.WAIT_CURSOR);
                // StoryArchiver appends subfolder and file names directly to the folder, so the
                // separator is required. It also cuts the last five characters, the ".html" added
                // here, to get the bare story name.
                ArchiveWorker aw = new ArchiveWorker(storyURL.getText(), destinationFolder.getText() + File.separator, Utils.sanitizeString(archiveName.getText()) + ".html");
                // execute returns at once; doInBackground runs on a worker thread, so the window
                // stays responsive during the download.
                aw.execute();

            }
            
        }
        startButton.addActionListener(new ButtonHandler());
        
        controlField.setLayout(new BoxLayout(controlField, BoxLayout.Y_AXIS));
        controlField.setBorder(BorderFactory.createEmptyBorder(20, 10, 5, 10));
        JPanel startLine = new JPanel();
        startLine.setLayout(new BoxLayout(startLine, BoxLayout.X_AXIS));
        startLine.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        startLine.add(startButton);
        resultMessage.setEditable(false);
        startLine.add(resultMessage);
        controlField.add(startLine);
        controlField.add(progressBar);
        
        

        frame.setLocation(400, 350);
        // Packing after every component is added sizes the frame to their preferred sizes.
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // show() makes the frame visible, as setVisible(true) does.
        frame.show();
        
    }
    
    /**
     * The result is unused and nothing is published midway; each instance wraps one StoryArchiver
     * and is executed once.
     */
    static class ArchiveWorker extends SwingWorker <Object, Void> {
        private StoryArchiver archiver;
        
        ArchiveWorker(String url, String folder, String story) {
            archiver = new StoryArchiver(url, folder, story);
        }

        @Override
        public Object doInBackground() {
            // downloadStory wraps IOException in UncheckedIOException; SwingWorker captures
            // whatever is thrown here and get() rethrows it inside an ExecutionException.
            archiver.downloadStory();
            return null;
        }
        
        @Override
        protected void done() {
            
            // The bar's value is the number of posts archived in this run, because it is reset to
            // 0 at Start and increased once per post. It must be read before the bar is filled
            // below. get() rethrows what downloadStory threw, so a failed run is not reported as a
            // success.
            try {
                get();
                resultMessage.setText("Successfully downloaded " + progressBar.getValue() + " posts");
            } catch (InterruptedException | ExecutionException ex) {
                resultMessage.setText("Download failed after " + progressBar.getValue() + " posts");
            }
            // done() runs on the event thread, so the bar is filled, the cursor restored and Start
            // re-enabled whether the run succeeded or failed.
            progressBar.setValue(progressBar.getMaximum());
            frame.setCursor(null);
            startButton.setEnabled(true);
        }
        
    }
    
}
