package br.com.torlavia.util;

import br.com.torlavia.enums.LSGConfiguracaoEnum;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utilitários de rede
 *
 */
public class LSGNetUtils {

    static {
        //precisa ser definido antes do primeiro uso do ProxySelector
        System.setProperty("java.net.useSystemProxies", "true");
    }

    /**
     * Retorna o IPv4 da primeira interface ativa, não loopback e não virtual
     *
     * @return String
     */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down, loopback and virtual interfaces are skipped in favour of a real network
                // address.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                // Only IPv4 counts; an interface with only IPv6 addresses is passed over.
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        // The first match wins, so with several adapters the result follows the
                        // interface order from the OS.
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível listar as interfaces de rede. " + ex.getMessage());
        }
        try {
            // This fallback may be the loopback address when no interface qualified.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Retorna o nome da máquina
     *
     * @return String
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Retorna o nome do usuário
     *
     * @return String
     */
    public static String getLocalUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Retorna o endereço MAC da interface do IP local (ex.: 00-1A-2B-3C-4D-5E)
     *
     * @return String, vazia quando não houver
     */
    public static String getMacAddress() {
        try {
            // A "" from getLocalIp resolves to loopback, which normally has no hardware address,
            // giving "".
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIp()));
            byte[] mac = (ni != null ? ni.getHardwareAddress() : null);
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i > 0) {
                    sb.append("-");
                }
                // %02X formats a byte as unsigned: -1 gives "FF", not "FFFFFFFF".
                sb.append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Retorna o proxy http do sistema
     *
     * @return lista com host e porta, ou null quando não houver proxy
     */
    public static List<String> getProxyConf() {
        try {
            // Relies on the static block setting useSystemProxies before this first lookup; PAC or
            // bypass rules for the router URL decide the result.
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(LSGConfiguracaoEnum.URL_ROUTER.toString()));
            for (Proxy proxy : proxies) {
                // DIRECT and SOCKS entries are ignored; the first HTTP proxy is returned.
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress addr = (InetSocketAddress) proxy.address();
                    List<String> conf = new ArrayList<>();
                    // getHostString keeps the configured name and avoids a reverse DNS lookup.
                    conf.add(addr.getHostString());
                    conf.add(String.valueOf(addr.getPort()));
                    return conf;
                }
            }
        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível identificar o proxy do sistema. " + ex.getMessage());
        }
        // Null, not an empty list, when there is no HTTP proxy or the lookup failed.
        return null;
    }
}
