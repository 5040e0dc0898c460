/*
 * Stand-in for the desktop host's file browser ("Current Folder"): a panel with a toolbar (a button
 * for each action defined without a menu section, hidden until shown by its action id), an address
 * bar (the current folder and one entry per address-bar plug-in) and the current folder's entries,
 * drawn with the file-info providers' icons and given the action providers' context menu.
 */
package com.mathworks.mde.explorer;

import com.mathworks.addressbar_api.AddressBarAPI;
import com.mathworks.matlab.api.explorer.ActionComponentProvider;
import com.mathworks.matlab.api.explorer.ActionConfiguration;
import com.mathworks.matlab.api.explorer.ActionInput;
import com.mathworks.matlab.api.explorer.ActionProvider;
import com.mathworks.matlab.api.explorer.CoreFileDecoration;
import com.mathworks.matlab.api.explorer.FileDecorations;
import com.mathworks.matlab.api.explorer.FileInfoProvider;
import com.mathworks.matlab.api.explorer.FileLocation;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.matlab.api.explorer.SelectionMode;
import com.mathworks.matlab.api.explorer.StatusRunnable;
import com.mathworks.util.Predicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Explorer extends JPanel {
    private static Explorer sInstance;

    private final ExplorerToolbar fToolbar = new ExplorerToolbar();
    private final JPanel fAddressBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final DefaultListModel<FileSystemEntry> fEntries = new DefaultListModel<>();
    private final JList<FileSystemEntry> fList = new JList<>(fEntries);
    private final List<RegisteredAction> fActions = new ArrayList<>();
    private final List<FileInfoProvider> fInfoProviders = new ArrayList<>();
    private final List<AddressBarAPI> fAddressBarPlugins = new ArrayList<>();
    private volatile File fCurrentFolder = new File(System.getProperty("user.dir"));

    public static synchronized Explorer getInstance() {
        if (sInstance == null) {
            sInstance = new Explorer();
        }
        return sInstance;
    }

    private Explorer() {
        super(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        top.add(fToolbar, BorderLayout.NORTH);
        top.add(fAddressBar, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(fList), BorderLayout.CENTER);
        fList.setName("ExplorerFileList");
        fList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                FileSystemEntry entry = (FileSystemEntry) value;
                JLabel label = (JLabel) super.getListCellRendererComponent(list, entry.getLocation().toFile().getName(), index, selected, focus);
                label.setIcon(Explorer.this.getIcon(entry));
                return label;
            }
        });
        fList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showContextMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                FileSystemEntry entry = fList.getSelectedValue();
                if (e.getClickCount() == 2 && entry != null && entry.isFolder()) {
                    setCurrentFolder(entry.getLocation().toFile());
                }
            }
        });
        refresh();
    }

    public ExplorerToolbar getToolbar() {
        return fToolbar;
    }

    public File getCurrentFolder() {
        return fCurrentFolder;
    }

    /** Browses the given folder; callable from any thread. */
    public void setCurrentFolder(File folder) {
        fCurrentFolder = folder;
        SwingUtilities.invokeLater(this::refresh);
    }

    public void addActionProvider(ActionProvider provider) {
        provider.configureActions(definition -> {
            RegisteredAction action = new RegisteredAction(provider);
            fActions.add(action);
            if (definition.getSection() == null) {
                JButton button = new JButton(definition.getIcon());
                button.setName(definition.getId());
                button.setToolTipText(definition.getLabel());
                button.setVisible(false);
                button.addActionListener(e -> action.runCode());
                fToolbar.addButton(definition.getId(), button);
            }
            return action;
        });
    }

    public void addFileInfoProvider(FileInfoProvider provider) {
        fInfoProviders.add(provider);
        fList.repaint();
    }

    public void addAddressBarPlugin(AddressBarAPI plugin) {
        fAddressBarPlugins.add(plugin);
        SwingUtilities.invokeLater(this::refresh);
    }

    /** The entry's icon: the host's default, unless a file-info provider decorates the entry. */
    public Icon getIcon(FileSystemEntry entry) {
        Map<CoreFileDecoration, Object> decorations = new EnumMap<>(CoreFileDecoration.class);
        for (FileInfoProvider provider : fInfoProviders) {
            if (provider.isApplicable(entry)) {
                provider.configureDecorations(entry, decorations::put, new FileDecorations() {
                });
            }
        }
        Object icon = decorations.get(CoreFileDecoration.ICON);
        if (icon != null) {
            return (Icon) icon;
        }
        return UIManager.getIcon(entry.isFolder() ? "FileView.directoryIcon" : "FileView.fileIcon");
    }

    /** The context menu for the given selection in the current folder. */
    public JPopupMenu createContextMenu(List<FileSystemEntry> selection) {
        ActionInput input = new Input(selection, new Entry(fCurrentFolder));
        JPopupMenu menu = new JPopupMenu();
        for (RegisteredAction action : fActions) {
            if (action.fMenuProvider != null && action.fProvider.isApplicable(input.getLocation())
                    && action.fitsSelection(selection)
                    && (action.fVisible == null || action.fVisible.accept(input))) {
                menu.add(action.fMenuProvider.getComponent(input));
            }
        }
        return menu;
    }

    private void showContextMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = fList.locationToIndex(e.getPoint());
        if (row >= 0 && !fList.isSelectedIndex(row)) {
            fList.setSelectedIndex(row);
        }
        JPopupMenu menu = createContextMenu(fList.getSelectedValuesList());
        if (menu.getComponentCount() > 0) {
            menu.show(fList, e.getX(), e.getY());
        }
    }

    private void refresh() {
        File folder = fCurrentFolder;
        fEntries.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                fEntries.addElement(new Entry(file));
            }
        }
        fAddressBar.removeAll();
        for (AddressBarAPI plugin : fAddressBarPlugins) {
            JButton button = new JButton(plugin.getDisplayName(), plugin.hasIcon() ? new ImageIcon(plugin.getIcon()) : null);
            button.setName(plugin.getId());
            button.setEnabled(plugin.isEnabled());
            button.addActionListener(e -> setCurrentFolder(plugin.getLocation().toFile()));
            fAddressBar.add(button);
        }
        JLabel path = new JLabel(folder.getAbsolutePath());
        path.setName("ExplorerAddress");
        fAddressBar.add(path);
        fAddressBar.revalidate();
        fAddressBar.repaint();
    }

    /** An entry of the local file system. */
    public static final class Entry implements FileSystemEntry {
        private final File fFile;

        public Entry(File file) {
            fFile = file.getAbsoluteFile();
        }

        @Override
        public boolean isReal() {
            return true;
        }

        @Override
        public boolean isFolder() {
            return fFile.isDirectory();
        }

        @Override
        public FileLocation getLocation() {
            return new FileLocation(fFile);
        }

        @Override
        public String toString() {
            return fFile.getPath();
        }
    }

    private static final class Input implements ActionInput {
        private final List<FileSystemEntry> fSelection;
        private final FileSystemEntry fLocation;

        Input(List<FileSystemEntry> selection, FileSystemEntry location) {
            fSelection = selection;
            fLocation = location;
        }

        @Override
        public FileSystemEntry[] getSelectionArray() {
            return fSelection.toArray(new FileSystemEntry[0]);
        }

        @Override
        public List<FileSystemEntry> getSelection() {
            return fSelection;
        }

        @Override
        public FileSystemEntry getLocation() {
            return fLocation;
        }
    }

    private final class RegisteredAction implements ActionConfiguration {
        private final ActionProvider fProvider;
        private Predicate<ActionInput> fEnabled;
        private StatusRunnable<ActionInput> fCode;
        private Predicate<ActionInput> fVisible;
        private SelectionMode fMenuMode;
        private ActionComponentProvider fMenuProvider;

        RegisteredAction(ActionProvider provider) {
            fProvider = provider;
        }

        @Override
        public void setEnabled(Predicate<ActionInput> enabled) {
            fEnabled = enabled;
        }

        @Override
        public void setCode(SelectionMode mode, StatusRunnable<ActionInput> code) {
            fCode = code;
        }

        @Override
        public void setVisibleOnContextMenu(Predicate<ActionInput> visible) {
            fVisible = visible;
        }

        @Override
        public void setMenuComponentProvider(SelectionMode mode, ActionComponentProvider provider) {
            fMenuMode = mode;
            fMenuProvider = provider;
        }

        boolean fitsSelection(List<FileSystemEntry> selection) {
            return fMenuMode != SelectionMode.EXPLICIT_SINGLE_FOLDER_SELECTION
                    || (selection.size() == 1 && selection.get(0).isFolder());
        }

        void runCode() {
            ActionInput input = new Input(new ArrayList<>(), new Entry(fCurrentFolder));
            if (fCode != null && (fEnabled == null || fEnabled.accept(input))) {
                fCode.run(input);
            }
        }
    }
}
