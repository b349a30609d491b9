/*
 * Runs an update in stages. It loads the candidate component list once and decides per component,
 * by updateType, whether it needs updating. It then clears the staging directory, downloads each
 * needed jar on a helper thread, copies the staged jars over their installed paths, and restarts
 * the application before exiting the JVM. The component list and progress bar are created lazily
 * and cached per instance, so one manager serves one update run. Call doCheckUpdate before
 * doUpdate. The LSSUpdate flag is set when doUpdate starts and is cleared on abort, on failure (by
 * the exception) or on completion.
 */
package br.com.torlavia.update;

import br.com.torlavia.LSGDialogMessage;
import br.com.torlavia.LSGProgressBar;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.LSGSystemTray;
import br.com.torlavia.LSSWebSocketServerMain;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.component.LSSComponentManager;
import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class LSSUpdateManager {

    /**
     * Staging area for downloaded jars, relative to the working directory, e.g. "./update" when
     * the separator is "/".
     */
    private static final String UPDATE_DIR = new StringBuilder(".").append(LSGGenericUtils.getSeparador()).append("update").toString();
    /**
     * Values for updateType, interpreted by isNeedUpdateComponent.
     */
    public static final int ONLY_COMPONENT = 1;
    public static final int ALL_INSTALLED = 2;
    public static final int ALL = 3;
    /**
     * One-based position of the component being downloaded, shown as "item N of M"; reset at the
     * start of each download pass.
     */
    private int currentComponent = 0;
    private String componentNameFilter = "";
    /**
     * The default, ALL_INSTALLED, refreshes outdated components only and ignores uninstalled ones.
     */
    private int updateType = ALL_INSTALLED;
    private List<LSSComponentInfo> componentsAvalaible;
    private LSGProgressBar progress;
    /**
     * Set when the user chooses to stop a stalled download; it ends the download loop, and
     * doUpdate then moves no files and skips the restart.
     */
    private boolean aborted = false;
    /**
     * Records that the user chose to keep waiting, so later stalled downloads in the same run wait
     * without asking again.
     */
    private boolean askedForContinue = false;

    public void setComponentNameFilter(String componentNameFilter) {
        this.componentNameFilter = componentNameFilter;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    /**
     * Loads on the first call and caches the list. If loading fails it returns null and leaves the
     * cache empty, so the next call tries again.
     */
    public List<LSSComponentInfo> getListComponent() {
        if (componentsAvalaible == null) {
            try {
                doLoadComponentsAvalaible();
            } catch (LSSUpdateException e) {
                return null;
            }
        }
        return componentsAvalaible;
    }

    private void doLoadComponentsAvalaible() throws LSSUpdateException {
        LSSComponentManager compManager = new LSSComponentManager();
        compManager.setComponentFilter(componentNameFilter);

        try {
            componentsAvalaible = compManager.getComponents(true);
        } catch (Exception ex) {
            // Closes the progress window before the exception constructor shows its dialog;
            // getProgressBar creates a window first if none exists yet.
            getProgressBar().doFinalize();
            throw new LSSUpdateException(ex.getMessage());
        }
    }

    /**
     * Returns true at the first qualifying component; a failed load gives false.
     */
    public boolean doCheckUpdate() {
        List<LSSComponentInfo> list = getListComponent();
        if (list != null) {
            for (LSSComponentInfo component : list) {
                if (isNeedUpdateComponent(component)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void doUpdate() {
        LSSUpdate.setUpdateInProgress(true);
        // Empties or creates the staging directory so jars left from an earlier run are not
        // copied.
        doPrepareUpdateDir();
        try {
            doDownloadComponent();
            // The user stopped a stalled download, so nothing is moved and no restart happens.
            if (aborted) {
                LSSUpdate.setUpdateInProgress(false);
                getProgressBar().doFinalize();
                return;
            }
        } catch (LSSUpdateException e) {
            // The exception has already shown its dialog and cleared the flag, so only the
            // progress window is closed.
            getProgressBar().doFinalize();
            return;
        }
        doMoveUpdateComponent();
        // Removes the staged copies once they have been copied into place.
        doPrepareUpdateDir();
        try {
            // Normally ends with System.exit. The lines after it run only when the restart returns
            // early because no runnable jar or exe path was found.
            doRestartApplication();
        } catch (Exception ex) {
            LSGSystemLog.log(new StringBuilder("Erro ao proceder com a atualização da aplicação: ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        LSSUpdate.setUpdateInProgress(false);
        getProgressBar().doFinalize();
    }

    /**
     * Created on first use and shared by every stage and by the download thread.
     */
    private LSGProgressBar getProgressBar() {
        if (progress == null) {
            progress = new LSGProgressBar();
            progress.setSubTitle("Atualização de Componentes");
            progress.doInit();
        }
        return progress;
    }

    /**
     * Recounts over the whole list on each call; gives the M in "item N of M".
     */
    private int getCountComponentUpdate() {
        int count = 0;
        for (LSSComponentInfo component : getListComponent()) {
            if (isNeedUpdateComponent(component)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A missing directory is created and the method returns. If cleaning fails, only a warning is
     * logged and the old files stay.
     */
    private void doPrepareUpdateDir() {
        LSGSystemLog.log("Limpando diretório de atualização");
        getProgressBar().setProgressText("Preparando ambiente para atualização");
        File file = new File(UPDATE_DIR);
        if (!file.exists()) {
            file.mkdirs();
            return;
        }
        try {
            FileUtils.cleanDirectory(file);
        } catch (IOException ex) {
            LSGSystemLog.log("Não foi possível limpar o diretório de atualização", Level.WARNING);
        }

    }

    private void doDownloadComponent() throws LSSUpdateException {
        LSGSystemLog.log("Iniciando download dos arquivos");
        getProgressBar().setProgressText("Iniciando download dos arquivos");
        currentComponent = 0;
        for (LSSComponentInfo component : getListComponent()) {
            doDownloadComponent(component);
            if (aborted) {
                return;
            }
        }
    }

    private void doDownloadComponent(LSSComponentInfo component) throws LSSUpdateException {
        // Counted on every call, including calls for components that are then skipped.
        final int componentTotal = getCountComponentUpdate();
        if (!isNeedUpdateComponent(component)) {
            return;
        }
        // Incremented only for components that will be downloaded; with three to update, the
        // titles read "item 1 of 3", "2 of 3", "3 of 3".
        currentComponent++;
        this.getProgressBar().setCurrentSubTitle(new StringBuilder("Atualizando item ").append(String.valueOf(currentComponent)).append(" de ").append(String.valueOf(componentTotal)).toString());
        this.getProgressBar().setCurrentProgress(0);
        this.getProgressBar().setProgressText("Aguardando conexão com o servidor");

        String filePath = new StringBuilder(UPDATE_DIR).append(LSGGenericUtils.getSeparador()).append(component.getNomeJar()).toString();
        File fileUpdate = new File(filePath);
        LSSUpdateManagerDownload threadDownload = new LSSUpdateManagerDownload();
        threadDownload.setComponent(component);
        threadDownload.setProgress(getProgressBar());
        threadDownload.setFileUpdate(fileUpdate);
        threadDownload.start();
        try {
            // Waits up to 60 seconds for the download thread before deciding whether to prompt the
            // user.
            threadDownload.join(60000);
            if (threadDownload.isAlive()) {
                // If bytes are already flowing, or the user already chose to keep waiting, the
                // manager waits with no time limit.
                if (threadDownload.isDownloading() || askedForContinue) {
                    threadDownload.join();
                } else {
                    int ret = LSGDialogMessage.showConfirmMessage("O servidor de atualização parece estar ocupado no momento."
                            + "\nRecomendamos que as atualizações sempre sejam finalizadas,"
                            + " porém, caso seja necessário utilização da aplicação neste momento você poderá interromper este processo."
                            + "\nDeseja interromper o processo de atualização e continuar mais tarde?");
                    // A reply of 0 is treated as agreeing to interrupt. Any other reply keeps
                    // waiting and suppresses the prompt for later components.
                    if (ret != 0) {
                        askedForContinue = true;
                        threadDownload.join();
                    } else {
                        // Checked again because the thread may have finished while the dialog was
                        // open; in that case its result is checked below as usual.
                        if (threadDownload.isAlive()) {
                            aborted = true;
                            threadDownload.doAbort();
                            return;
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            throw new LSSUpdateException("Não foi possível realizar o download da atualização.");
        }
        // An empty message, which is what a failure in the file copy loop leaves, falls back to a
        // generic text.
        if (threadDownload.isError()) {
            if (!threadDownload.getErrorMessage().isEmpty()) {
                throw new LSSUpdateException(threadDownload.getErrorMessage());
            } else {
                throw new LSSUpdateException("Não foi possível realizar o download da atualização.");
            }
        }

        // Opening the download as a jar and reading its manifest confirms that a readable jar
        // arrived. A missing manifest or an unreadable archive becomes an LSSUpdateException.
        try (JarFile jar = new JarFile(fileUpdate)) {
            Manifest mf = jar.getManifest();
            if (mf == null) {
                throw new IOException("Arquivo baixado sem manifesto.");
            }
            mf.getMainAttributes().getValue("Implementation-version");
        } catch (IOException e) {
            throw new LSSUpdateException("Não foi possível obter a versão do arquivo baixado.");
        }
    }

    /**
     * Finalizes the LSSWebSocketServerMain instance before jars are overwritten, then stores the
     * current time as dd/MM/yyyy HH:mm:ss under LAST_UPDATE. doNotificationUpdate later reads that
     * value.
     */
    private void doBeforeMoveComponent() {
        LSSWebSocketServerMain.getInstance().doFinalize();
        LSGPropriedades propriedades = new LSGPropriedades();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        propriedades.setPropriedade(LSGPropertiesEnum.LAST_UPDATE.toString(), dateFormat.format(new Date()));
        try {
            propriedades.doSalvaPropriedades();
        } catch (IOException e) {
            LSGSystemLog.log(new StringBuilder("Não foi possível alterar o arquivo de propriedades ").append(e.getMessage()).toString(), Level.WARNING);
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-time tray message for a recorded update. The stored timestamp is displayed, then
     * removed and saved so the message does not repeat; an empty value means there is nothing to
     * show.
     */
    public void doNotificationUpdate() {
        LSGPropriedades propriedades = new LSGPropriedades();
        String lastUpdate = propriedades.getPropriedade(LSGPropertiesEnum.LAST_UPDATE.toString());
        if (lastUpdate.equals("")) {
            return;
        }
        LSGSystemTray.getInstance().doDisplayMessageInfo("Acme - Serviços Locais", new StringBuilder("Atualização concluída com sucesso em ").append(lastUpdate).toString());
        propriedades.removePropriedade(LSGPropertiesEnum.LAST_UPDATE.toString());
        try {
            propriedades.doSalvaPropriedades();
        } catch (IOException e) {
            LSGSystemLog.log(new StringBuilder("Não foi possível alterar o arquivo de propriedades ").append(e.getMessage()).toString(), Level.WARNING);
            e.printStackTrace();
        }
    }

    private void doMoveUpdateComponent() {
        LSGSystemLog.log("Movendo os arquivos baixados");
        getProgressBar().setProgressText("Movendo arquivo(s) baixado(s)");
        doBeforeMoveComponent();
        // Goes over the full list; the per-component method filters again with
        // isNeedUpdateComponent.
        for (LSSComponentInfo component : getListComponent()) {
            doMoveUpdateComponent(component);
        }
    }

    private void doMoveUpdateComponent(LSSComponentInfo component) {
        if (!isNeedUpdateComponent(component)) {
            return;
        }
        File updateFile = new File(new StringBuilder(UPDATE_DIR).append(LSGGenericUtils.getSeparador()).append(component.getNomeJar()).toString());
        // A component with no staged file keeps its installed jar.
        if (!updateFile.exists()) {
            return;
        }
        File originalFile = new File(component.getNomeDirJar());
        try {
            // Copies rather than moves, overwriting the path from getNomeDirJar; false means the
            // file date is not preserved. The staged copy is removed later by doPrepareUpdateDir.
            FileUtils.copyFile(updateFile, originalFile, false);
        } catch (IOException e) {
            LSGSystemLog.log("Não foi possível mover o arquivo para atualização.", Level.WARNING);
            e.printStackTrace();
        }
    }

    /**
     * ONLY_COMPONENT: the name matches the filter ignoring case, and the component is outdated or
     * not installed. ALL_INSTALLED: outdated only. ALL: outdated or not installed. Any other
     * value: false.
     */
    private boolean isNeedUpdateComponent(LSSComponentInfo component) {
        switch (updateType) {
            case ONLY_COMPONENT:
                if (component.getNome().equalsIgnoreCase(componentNameFilter) && (component.isDesatualizado() || component.isNaoInstalado())) {
                    return true;
                }
                return false;
            case ALL_INSTALLED:
                return component.isDesatualizado();
            case ALL:
                if (component.isDesatualizado() || component.isNaoInstalado()) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void doRestartApplication() {
        LSGSystemLog.log("A aplicação deverá ser reiniciada, preparando procedimento");
        String[] toExec = null;
        // On Windows a fixed executable name is launched. Elsewhere the running code source
        // decides: an .exe is run directly, and a .jar is run through "java -jar" with the current
        // JRE.
        if (LSGGenericUtils.isWindows()) {//Windows
            toExec = new String[]{"IPMServicosLocais.exe"};
        } else {//Linux & OSx
            // Builds java.home + separator + "bin" + separator + "java", the launcher of the
            // running JRE.
            String javaBin = new StringBuilder(System.getProperty("java.home")).append(LSGGenericUtils.getSeparador()).append("bin").append(LSGGenericUtils.getSeparador()).append("java").toString();
            File jarFile = null;
            try {
                jarFile = new File(LSSWebSocketServerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return;
            }
            // Returns without exiting when the code source is neither a jar nor an exe, for
            // example a classes directory.
            if (!jarFile.getName().endsWith(".jar") && !jarFile.getName().endsWith(".exe")) {
                return;
            }
            if (jarFile.getName().endsWith(".exe")) {
                toExec = new String[]{jarFile.getPath()};
            } else {
                toExec = new String[]{javaBin, "-jar", jarFile.getPath()};
            }

        }

        try {
            Runtime.getRuntime().exec(toExec);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Não foi possível reiniciar a aplicação, será necessário iniciar a mesma através do seu atalho.");
            LSGSystemLog.log(new StringBuilder("Não foi possível reiniciar a aplicação.").append(ex.getMessage()).toString(), Level.WARNING);
            ex.printStackTrace();
        } finally {
            // Exits whenever exec was attempted, so the new process takes over; if the launch
            // fails, a dialog is shown first.
            System.exit(0);
        }
    }

}
