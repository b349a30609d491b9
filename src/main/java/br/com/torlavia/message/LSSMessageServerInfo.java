/*
 * Answers a server-info request by building a JSON array with one entry per component returned by
 * the component manager, ordered by name, and storing it as the message data with success set. If
 * the component list cannot be fetched, it logs the error, marks the message unsuccessful and
 * leaves the data unset.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.component.LSSComponentManager;
import br.com.torlavia.util.LSGSystemLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Classe para envio de informações gerais do servidor
 *
 *
 */
public class LSSMessageServerInfo extends LSGMessage {

    /**
     * Retorna as informações gerais do servidor, componentes instalados
     */
    public void getServerInfo() {
        JSONArray retorno = new JSONArray();

        LSSComponentManager manager = new LSSComponentManager();
        List<LSSComponentInfo> components;
        try {
            components = manager.getComponents(true);
        } catch (Exception e) {
            LSGSystemLog.log("Não foi possível buscar a lista de componentes");
            e.printStackTrace();
            // Returning here skips setData, so a failed request carries no component array.
            setSuccess(Boolean.FALSE);
            return;
        }
        Collections.sort(components, new Comparator<LSSComponentInfo>() {
            @Override
            public int compare(LSSComponentInfo first, LSSComponentInfo second) {
                // Case-insensitive order puts "alpha" before "Beta"; a plain compareTo would put
                // "Beta" first, since uppercase letters sort before lowercase.
                return first.getNome().compareToIgnoreCase(second.getNome());
            }
        });
        for (LSSComponentInfo component : components) {
            retorno.put(component.toJson());
        }
        // An empty component list still succeeds, sending an empty array.
        setData(retorno);
        setSuccess(Boolean.TRUE);
    }
}
