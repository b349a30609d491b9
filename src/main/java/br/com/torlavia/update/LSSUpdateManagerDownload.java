/*
 * Downloads one component on its own thread and reports the result through flags that the manager
 * reads. run chooses the source from the SERVER_UPDATE_HOST property. A non-empty value sends a
 * downloadComponente request, with the component name in lower case, to that repository; otherwise
 * a basic-auth download request goes to the component's own URL. Both paths finish in
 * doDownloadFile, which streams the response body into fileUpdate and updates the percentage
 * progress. The setters must be called before start. downloading and aborted are volatile because
 * another thread reads or sets them during the transfer.
 */
package br.com.torlavia.update;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.LSGProgressBar;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.message.LSGMessageData;
import br.com.torlavia.service.LSGRequisicaoService;
import br.com.torlavia.util.LSSServicesIPM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LSSUpdateManagerDownload extends Thread {

    private LSGProgressBar progress;
    private LSSComponentInfo component;
    private File fileUpdate;
    private IRQRequisicaoDownload reqDown;
    /**
     * The manager checks this after its 60-second wait to decide whether to keep waiting or to
     * prompt.
     */
    private volatile boolean downloading = false;
    private volatile boolean aborted = false;
    /**
     * The manager reads error and errorMessage after the thread ends.
     */
    private boolean error = false;
    private String errorMessage = "";

    public LSSUpdateManagerDownload() {

    }

    public void setProgress(LSGProgressBar progress) {
        this.progress = progress;
    }

    public void setComponent(LSSComponentInfo component) {
        this.component = component;
    }

    public void setFileUpdate(File fileUpdate) {
        this.fileUpdate = fileUpdate;
    }

    /**
     * Sets the flag first so the copy loop stops at its next chunk, then asks the current request,
     * if any, to abort.
     */
    public void doAbort() {
        aborted = true;
        if (reqDown != null) {
            reqDown.doAbortRequest();
        }
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public void run() {
        LSGPropriedades props = new LSGPropriedades();
        String repositorio = props.getPropriedade(LSGPropertiesEnum.SERVER_UPDATE_HOST.toString());
        if (repositorio != null && !repositorio.isEmpty()) {
            doDownloadRepositorio(repositorio);
        } else {
            doDownloadServices();
        }
    }

    private void doDownloadFile() {
        // Faz o download do arquivo lendo os bytes lidos
        try (BufferedInputStream bis = new BufferedInputStream(reqDown.getResponseEntityAsInputStream());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileUpdate))) {

            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            long totalBytesRead = 0;
            // Set once both streams are open, meaning bytes can now flow.
            downloading = true;

            // Also stops on abort, which leaves a partial file; the manager then moves no files.
            while ((bytesRead = bis.read(buffer, 0, buffer.length)) > -1 && !aborted) {
                bos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // Percentage is bytes so far over the expected size; for example, 2048 of 8192
                // bytes gives 25. The multiplication by 100 uses the long total.
                progress.setCurrentProgress((int) ((totalBytesRead * 100) / component.getTamanhoAsByte()));
            }
        } catch (IOException ex) {
            error = true;
            ex.printStackTrace();
        }
        // Cleared after completion, abort or failure, so the manager no longer treats the transfer
        // as active.
        downloading = false;
    }

    private void doDownloadServices() {
        reqDown = LSGRequisicao.getNewRequisicaoDownload();
        reqDown.getBasicAuth().setUsuario(LSSServicesIPM.getUserDownload());
        reqDown.getBasicAuth().setSenha(LSSServicesIPM.getPassDownload());
        reqDown.setUrl(component.getUrlDownload());
        // An abort can arrive while the request runs; in that case the body is not read.
        reqDown.doDownloadFile();
        if (aborted) {
            return;
        }
        doDownloadFile();
    }

    private void doDownloadRepositorio(String repositorio) {
        final LSGRequisicaoService request = new LSGRequisicaoService(repositorio, "LSSUpdate");
        LSGMessageData data = request.addData("", "downloadComponente", null);
        // The repository receives the component name in lower case under the parameter
        // "componente".
        data.addParameter("componente", component.getNome().toLowerCase());
        try {
            reqDown = request.getRequisicao();
            // The body is streamed only after a successful direct send that returned a file; any
            // other reply goes to processResponse. An exception's message becomes errorMessage for
            // the manager.
            if (request.sendDirect() && request.isFileResponse()) {
                doDownloadFile();
            } else {
                request.processResponse();
            }
        } catch (Exception ex) {
            error = true;
            errorMessage = ex.getMessage();
            ex.printStackTrace();
        }
    }
}
