/*
 * Shows the prompt for installing the MATLAB Drive Connector by overriding two hooks of the base
 * dialog: one supplies the install message text and the other adds a Learn More button and an
 * Install button. Install starts the access call and moves the dialog into its installing state,
 * while Learn More opens the product page in the system browser.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.mwswing.MJButton;
import com.mathworks.webservices.urlmanager.UrlManager;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Represent a dialog for installing MATLAB Drive Connector.
 */
public class TripwireInstallDialog extends AbstractTripwireDialog {

    /**
     * Read once when the class loads, from the endpoint registry; Learn More appends a page path
     * to it, giving host + "/products/matlab-drive.html".
     */
    private static String HOST_URL = WSEndPoints.getEndPointByKey( UrlManager.MATHWORKS_DOT_COM );

    private MJButton fInstallButton;
    private MJButton fLearnMoreButton;

    /**
     * A click starts the access call and then disables the button, so a second click cannot start
     * another call. It also swaps in the installing text and indicator image that
     * TripwireInstallingDialog shows.
     */
    private void createAndAddInstallButton() {
        fInstallButton = new MJButton(LABELS.getString("tripwireInstallButton"));
        fInstallButton.setName("InstallButton");
        fInstallButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // start the install and disable the install button while it happens
                runTripwireAccessCall();
                fInstallButton.setEnabled(false);
                updateMessageAreaText(LABELS.getString("tripwireInstallingTextV2"));
                addMATLABDriveIndicatorImage();
            }
        });
        addButtonToPanel(fInstallButton, true);
    }

    private void createAndAddLearnMoreButton() {
        fLearnMoreButton = new MJButton( LABELS.getString( "tripwireLearnMoreButton" ) );
        fLearnMoreButton.setName( "LearnMoreButton" );
        fLearnMoreButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // A malformed host makes the URI constructor throw; the click then does nothing.
                try {
                    openWebpage( new URI( HOST_URL + "/products/matlab-drive.html" )  );
                } catch( URISyntaxException ex ) {

                }
            }
        } );
        addSupplementalButtonToPanel( fLearnMoreButton );
    }

    /**
     * Opens the URI only when the platform desktop supports browsing; otherwise, or if browse
     * throws, nothing happens and the caller is not told.
     */
    public static void openWebpage( URI uri ) {
        Desktop desktop = Desktop.getDesktop();
        if ( desktop != null && desktop.isSupported(Desktop.Action.BROWSE ) ) {
            try {
                desktop.browse( uri );
            } catch ( Exception e ) {}
        }
    }

    @Override
    protected void createAndAddExtraButtons() {
        // Learn More is added before Install and goes through the supplemental-button path rather
        // than addButtonToPanel.
        createAndAddLearnMoreButton();
        createAndAddInstallButton();
    }

    @Override
    protected String getMessageAreaText() {
        return LABELS.getString("tripwireInstallTextV2");
    }
}
