package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.update.LSSUpdate;
import br.com.torlavia.util.IRQSystemLog;
import br.com.torlavia.util.LSGSystemLog;
import br.com.torlavia.util.LSSFactoryLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Runs one incoming message for a principal. It checks for an update in progress and then
 * component availability, builds the message class by reflection, calls its method and replies.
 */
public class LSSMessageQueue implements Runnable {

    protected LSGPrincipal principal; //Usuário que requisitou a operação
    protected LSGMessageData data; //Dados da execução desta chamada

    public LSSMessageQueue(LSGPrincipal principal, String msg) {
        setPrincipal(principal);
        setMessage(msg);
    }

    public LSSMessageQueue(LSGPrincipal principal, JSONObject msg) {
        setPrincipal(principal);
        setMessage(msg);
    }

    public void setPrincipal(LSGPrincipal principal) {
        this.principal = principal;
    }

    public LSGPrincipal getPrincipal() {
        return principal;
    }

    public void setMessage(JSONObject message) {
        data = new LSGMessageData(message);
    }

    public void setMessage(String message) {
        data = new LSGMessageData(message);
    }

    public LSGMessageData getData() {
        return data;
    }

    /**
     * Verifica se componente está pronto para ser utilizado
     *
     * @return true caso esteja disponível ou false caso contrário
     */
    public boolean doCheckComponente() {
        // An empty component name or the server's own name means a built-in message, so
        // availability is not checked and nothing is loaded.
        String componente = this.getData().getComponent();
        if ((componente.isEmpty()) || (componente.equals(LSSComponentInfo.SERVER_COMPONENT_NAME))) {
            return true;
        }
        if (!LSSFactoryLoader.getInstance().isComponentAvalaible(componente)) {
            //componente não disponível, avisa que é necessária atualização
            principal.doSendGenericMessage(this.getData().getId(), Boolean.FALSE, "updateNecessary");
            return false;
        } else {
            // The component is loaded here, before getNewInstanceMessage resolves the message
            // class from it.
            LSSFactoryLoader.getInstance().loadComponent(componente);
            return true; //deixa a rotina ser executada
        }
    }

    /**
     * Caso haja uma atualização em progresso, retorna uma mensagem avisando
     * que a atualização está em execução nesse momento
     *
     * @return Verdadeiro caso esteja tudo ok para executar e falso caso houve
     * atualização em progresso
     */
    public boolean doCheckUpdateInProgress() {
        // While any update runs, every message is refused, and the client gets "updateInProgress"
        // with the request id and false.
        if (LSSUpdate.isUpdateInProgress()) {
            principal.doSendGenericMessage(this.getData().getId(), Boolean.FALSE, "updateInProgress");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Envia mensagem de erro para o usuário
     *
     * @param message texto do erro
     */
    public void doSendErrorMessage(String message) {
        // The error reply carries the request id so the client can match it to its request.
        LSGMessage errorMessage = new LSGMessage();
        errorMessage.setId(this.getData().getId());
        errorMessage.setSuccess(Boolean.FALSE);
        errorMessage.setMessage(message);
        errorMessage.setProcess("messageError");
        this.principal.doSendMessage(errorMessage);
    }

    /**
     * Envia mensagem padrão de ping para manter a comunicação em andamento
     */
    public void doSendPingMessage() {
        // No id is set, so the ping is not tied to any request.
        LSGMessage pingMessage = new LSGMessage();
        pingMessage.setSuccess(Boolean.TRUE);
        pingMessage.setProcess("messagePing");

        this.principal.doSendMessage(pingMessage);
    }

    /**
     * Retorna instancia da mensagem que deve ser executada
     *
     * @return Instancia da rotina que deve ser executada.
     */
    public LSGMessage getNewInstanceMessage() {
        LSGMessage message = null;
        String className = getData().getClassName();

        try {
            // Every failure is logged and leaves message null; run then reports an error to the
            // user.
            message = (LSGMessage) LSSFactoryLoader.getInstance().loadClass(getData().getComponent(), className);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException ex) {
            IRQSystemLog.log("Não foi encontrado para execução. " + className);
            ex.printStackTrace();
        } catch (Exception ex) {
            IRQSystemLog.log("Ocorreu um erro ao executar a mensagem. " + className);
            ex.printStackTrace();
        }
        if (message == null) {
            return null;
        }
        //Registra dados padrões para execução da mensagem
        message.setPrincipal(this.principal);
        message.setId(getData().getId());
        message.setParams(getData().getParameters());
        return message;
    }

    /**
     * Thread executora das mensagens
     */
    @Override //Thread
    public void run() {

        // Order matters. The update check comes first, so nothing is loaded during an update. The
        // component check follows, and it may load the component the class comes from.
        if (!this.doCheckUpdateInProgress()) {
            return;
        }
        if (!this.doCheckComponente()) {
            return;
        }

        LSGMessage message = this.getNewInstanceMessage();

        if (message == null) {
            LSGSystemLog.log("Não foi possível realizar o envio da mensagem.", Level.WARNING);
            doSendErrorMessage("O componente para execução da mensagem não foi encontrado.");
            return;
        }
        this.invokeMessage(message);
    }

    /**
     * Executa chamada da mensagem recebida e do(s) seu(s) respectivo(s) método(s)
     *
     * @param message - Dados da mensagem a ser executada.
     */
    public void invokeMessage(LSGMessage message) {
        try {
            // Finds only a no-argument method declared by the concrete class itself, not an
            // inherited one; input arrives through setParams.
            Method method = message.getClass().getDeclaredMethod(getData().getMethod());
            method.invoke(message);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Exceptions thrown inside the invoked method arrive wrapped as
            // InvocationTargetException and end here too. The client then gets a generic error, no
            // return message and no ping registration.
            LSGSystemLog.log("Não foi possível executar o método " + getData().getMethod() + " - " + ex.getMessage(), Level.WARNING);
            ex.printStackTrace();
            doSendErrorMessage("Ocorreu um erro na execução da operação.");
            return;
        }
        //Após executar o método da mensagem, envia o retorno para o usuário
        if (message.isSendReturn()) {
            try {
                // A send failure is only logged, and the ping below is still registered.
                this.principal.doSendMessage(message);
            } catch (Exception e) {
                LSGSystemLog.log("Erro ao enviar mensagem: " + this.principal.getSession().getRemoteAddress().getAddress() + " - " + message.getStatus(), Level.WARNING);
                e.printStackTrace();
            }
        }

        //Se a mensagem é de ping, registra o ping
        if (this.getData().isPing()) {
            // Registered even when isSendReturn is false and nothing was sent.
            this.principal.doRegisterPing(message);
        }
    }
}
