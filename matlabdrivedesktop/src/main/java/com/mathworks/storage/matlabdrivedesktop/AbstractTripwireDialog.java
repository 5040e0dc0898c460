/*
 * Builds and shows a fixed-size Swing dialog with a drive image on the left, a message label in
 * the centre whose text comes from the subclass, and a row of buttons along the bottom. initialize
 * assembles the parts in a set order: the dialog first, then the label before the content panel
 * that holds it, then the button panels before any button is added. Subclasses add their own
 * buttons, supply the access call that runTripwireAccessCall forwards to, and register close
 * listeners. When the window is disposed, a window listener calls onClose, which passes the close
 * to every registered listener.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.mlservices.MatlabDesktopServices;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.util.ResolutionUtils;
import com.mathworks.widgets.desk.DTFrame;
import com.mathworks.widgets.desk.Desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public abstract class AbstractTripwireDialog implements GUICloseListener {

    private MJPanel fButtonPanel;
    private MJPanel fContentPanel;
    private MJPanel fLeftSubButtonPanel;
    private MJPanel fRightSubButtonPanel;
    private TripwireAccessCall fCall;
    private MJDialog fDialog;
    /**
     * Called in registration order by onClose; duplicates are kept, so a listener added twice is
     * called twice.
     */
    private final List<GUICloseListener> fListeners = new ArrayList<>();
    private MJLabel fTextLabel;

    /**
     * Shared with subclasses; this class reads the tripwireTitle and tripwireCloseButton keys from
     * it.
     */
    protected static final ResourceBundle LABELS = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels");

    /**
     * The base size is 500 by 310, scaled by ResolutionUtils for the display resolution, and is
     * applied as the preferred size in initialize.
     */
    private static final int DIALOG_WIDTH_IN_PIXELS = ResolutionUtils.scaleSize(500);
    private static final int DIALOG_HEIGHT_IN_PIXELS = ResolutionUtils.scaleSize(310);

    /**
     * Does nothing until setTripwireAccessCall has supplied a call, and runs the call on the
     * calling thread.
     */
    void runTripwireAccessCall() {
        if (fCall != null) {
            fCall.tripwireAccessCall();
        }
    }

    /**
     * The order matters: createMessageArea must run before createAndAddContentPanel, which adds
     * fTextLabel, and createAndAddButtonsPanel must run before any button is placed in the
     * sub-panels.
     */
    protected void initialize(){
        createAndAddDialogBox();
        createAndAddDriveImage();

        // ensure closing the dialog calls the onClose
        createAndAddDialogClosedListener();

        createMessageArea();
        createAndAddContentPanel();
        createAndAddButtonsPanel();
        // Buttons that subclasses add here are appended before the Close button, so Close ends up
        // as the last, rightmost button.
        createAndAddExtraButtons();
        createAndAddCloseButton();

        // pack is called after the preferred size is set, so the dialog takes that size rather
        // than the size its content needs.
        fDialog.setPreferredSize(new Dimension(DIALOG_WIDTH_IN_PIXELS, DIALOG_HEIGHT_IN_PIXELS));
        fDialog.pack();

        fDialog.setResizable(false);

        // Center dialog on the Desktop main frame, if possible.
        Desktop lDesktop = MatlabDesktopServices.getDesktop();
        if (lDesktop != null) {
            DTFrame frame = lDesktop.getMainFrame();
            fDialog.setLocationRelativeTo(frame);
        }

        fDialog.toFront();

        // Top border line.
        fDialog.getRootPane().setBorder(BorderFactory.createMatteBorder(ResolutionUtils.scaleSize(1), 0, 0, 0, Color.LIGHT_GRAY));

        revalidateAndRepaint();

        // Made visible last, after layout, size and position are final.
        fDialog.setVisible(true);
    }

    /**
     * Create any additional buttons you want to add to the right button panel on the tripwire dialog.
     * Uses addButtonToPanel to add to the panel.
     */
    protected void createAndAddExtraButtons() {
        // no-op for default dialog
    };

    /**
     * Add the MATLAB Drive indicator image below the message text of the Tripwire dialog
     */
    protected void addMATLABDriveIndicatorImage() {
        // Requires initialize to have run, because it uses fTextLabel and fContentPanel. The image
        // goes into the SOUTH slot of the content panel, beneath the label that fills CENTER.
        MJPanel indicatorPanel = new MJPanel(new BorderLayout());

        // Replaces the CENTER vertical text position that createMessageArea set with TOP.
        fTextLabel.setVerticalTextPosition(SwingConstants.TOP);

        MJLabel indicatorImageLabel = new MJLabel(new ImageIcon(MatlabDriveIconFactory.getTripwireScreenshotUrl()));
        indicatorImageLabel.setName("TripwireButtonIndicatorImage");
        final int borderSize = ResolutionUtils.scaleSize(1);
        indicatorImageLabel.setBorder(BorderFactory.createMatteBorder(borderSize, borderSize, borderSize, borderSize, Color.LIGHT_GRAY));
        // Placing the image in WEST keeps it at its natural width and aligned to the left, rather
        // than stretched across the panel.
        indicatorPanel.add(indicatorImageLabel, BorderLayout.WEST);

        fContentPanel.add(indicatorPanel, BorderLayout.SOUTH);

        revalidateAndRepaint();
    }

    /**
     * Add a button to button panel
     * @param newButton button to add
     * @param alignment constraint passed when adding the button to the panel
     */
    private void addButtonToPanel(MJButton newButton, Integer alignment) {
        // buttons go on the right side of panel
        fRightSubButtonPanel.add(newButton, alignment);
    }

    /**
     * Add a button to the button panel
     * @param newButton button to add
     * @param requestFocus ensure this button has focus, cancel any previous focus requests
     */
    protected void addButtonToPanel(MJButton newButton, boolean requestFocus) {
        // add button
        addButtonToPanel(newButton);
        // The focus target is set only when the caller asks for it.
        if (requestFocus) {
            fDialog.setFocusTarget(newButton);
        }
    }

    /**
     * Passes FlowLayout.RIGHT as the constraint to the sub-panel.
     */
    private void addButtonToPanel(MJButton newButton) {
        addButtonToPanel(newButton, FlowLayout.RIGHT);
    }

    protected void addSupplementalButtonToPanel(MJButton newButton) {
        // Index 0 inserts each button at the front, so adding A and then B shows B to the left of
        // A.
        fLeftSubButtonPanel.add(newButton,0);
    }

    /**
     * This is the text displayed for this action
     */
    protected abstract String getMessageAreaText();


    /**
     * Works only after initialize; the dialog is then packed again to fit the new text.
     */
    void updateMessageAreaText(String newText) {
        fTextLabel.setText(newText);
        revalidateAndRepaint();
    }

    /**
     * Revalidate the entire Tripwire dialog, so that added content is displayed correctly without a
     * resize.
     */
    private void revalidateAndRepaint() {
        // pack comes first, so the dialog resizes to the new content before each container is
        // revalidated and repainted.
        fDialog.pack();
        fDialog.revalidate();
        fDialog.repaint();
        fContentPanel.revalidate();
        fContentPanel.repaint();
        fTextLabel.revalidate();
        fTextLabel.repaint();
        fButtonPanel.revalidate();
        fButtonPanel.repaint();
    }

    protected void addCloseListener(GUICloseListener newListener) {
        fListeners.add(newListener);
    }

    protected void setTripwireAccessCall(TripwireAccessCall tripwireAccessCall) {
        fCall = tripwireAccessCall;
    }

    private void createAndAddDialogBox() {
        fDialog = new MJDialog();
        fDialog.setTitle(LABELS.getString("tripwireTitle"));
        fDialog.setName("TripwireDialogBox");
        // With DISPOSE_ON_CLOSE, the window's own close control disposes the dialog, which fires
        // windowClosed and so reaches onClose.
        fDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        fDialog.setLayout(new BorderLayout());
    }

    private void createAndAddDriveImage() {
        final int margin = ResolutionUtils.scaleSize(20);
        final int borderSize = ResolutionUtils.scaleSize(1);
        MJLabel driveImage = new MJLabel(new ImageIcon(MatlabDriveIconFactory.getMLDriveCloudIcon()));
        driveImage.setBackground(Color.WHITE);
        driveImage.setOpaque(true);
        driveImage.setName("TripwireMATLABDriveImage");
        fDialog.add(driveImage, BorderLayout.WEST);

        // A 1-pixel light grey line on the image's right edge separates it from the content, with
        // a 20-pixel scaled margin inside on each side.
        driveImage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, borderSize, Color.LIGHT_GRAY), new EmptyBorder(0, margin, 0, margin)));
    }

    private void createAndAddDialogClosedListener() {
        fDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent windowEvent) {
                // Notify the close listeners when the dialog is closed
                super.windowClosed(windowEvent);
                onClose();
            }
        });
    }

    private void createAndAddButtonsPanel() {

        fButtonPanel = new MJPanel(new BorderLayout());
        fButtonPanel.setName("TripwireButtonPanel");
        // Both sub-panels use 10-pixel horizontal and 8-pixel vertical gaps, scaled for
        // resolution.
        fLeftSubButtonPanel = new MJPanel(new FlowLayout(FlowLayout.LEFT, ResolutionUtils.scaleSize(10), ResolutionUtils.scaleSize(8)));
        fLeftSubButtonPanel.setName("TripwireLeftButtonPanel");
        fRightSubButtonPanel = new MJPanel(new FlowLayout(FlowLayout.RIGHT, ResolutionUtils.scaleSize(10), ResolutionUtils.scaleSize(8)));
        fRightSubButtonPanel.setName("TripwireRightButtonPanel");

        fButtonPanel.add(fLeftSubButtonPanel, BorderLayout.WEST);
        fButtonPanel.add(fRightSubButtonPanel, BorderLayout.EAST);

        fButtonPanel.setBorder(BorderFactory.createMatteBorder(ResolutionUtils.scaleSize(1), 0, 0, 0, Color.LIGHT_GRAY));

        fDialog.add(fButtonPanel, BorderLayout.SOUTH);
    }

    private void createAndAddCloseButton() {
        MJButton closeButton = new MJButton(LABELS.getString("tripwireCloseButton"));
        closeButton.setName("closeButton");

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing rather than hiding fires windowClosed, so the close listeners run.
                fDialog.dispose();
            }
        });

        fRightSubButtonPanel.add(closeButton);
    }

    private void createAndAddContentPanel() {

        fContentPanel = new MJPanel(new BorderLayout());
        fContentPanel.setName("TripwireContentPanel");

        final int margin = ResolutionUtils.scaleSize(20);
        fContentPanel.setBorder(BorderFactory.createEmptyBorder(margin, margin, margin, margin));

        // In CENTER, the label takes the space left over after any SOUTH content.
        fContentPanel.add(fTextLabel, BorderLayout.CENTER);

        fDialog.add(fContentPanel, BorderLayout.CENTER);
    }

    private void createMessageArea() {

        fTextLabel = new MJLabel(getMessageAreaText());
        fTextLabel.setName("TripwireMessageArea");
        Font font = fTextLabel.getFont();
        // Only the size of the label's current font changes, to 14 points; the family and style
        // are kept.
        float fontSize = 14;
        font = font.deriveFont(fontSize);
        fTextLabel.setFont(font);

        fTextLabel.setVerticalTextPosition(SwingConstants.CENTER);
    }

    void hideIfOpen() {
        // The work is posted to the Swing event thread, so this can be called from any thread;
        // whether the dialog is showing is checked when the task runs, not when it is posted.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (fDialog.isShowing()) {
                    fDialog.hide();
                }
            }
        });
    }

    protected void bringToFront(){
        // Posted to the Swing event thread, like hideIfOpen.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fDialog.toFront();
                fDialog.repaint();
            }
        });
    }

    /**
     * From GUICloseListener, propagate close to any Objects we manage
     */
    public void onClose() {
        for (GUICloseListener child : fListeners) {
            child.onClose();
        }
    }

    protected MJDialog getDialogObjectForTesting(){
        return fDialog;
    }
}
