/*
 * Runs one shared Apache SSHD client that opens, caches and closes authenticated SSH sessions per
 * host name, and passes tunnel requests on to those cached connections. A subclass must be
 * registered through setImplementationClass before the first getInstance call. The holder then
 * builds it and runs init, which creates the store, makes store events close removed or changed
 * hosts and tunnels, calls initSSHClient, applies the known-hosts and config-file settings and
 * starts the client. The connection map is guarded by the instance lock, and registered listeners
 * are told whenever a connection or tunnel opens or closes.
 */
package oracle.dbtools.raptor.ssh.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.util.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.keys.ClientIdentitiesWatcher;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

public abstract class Client {
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_SSH_PORT = 22;

    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * Written once by setImplementationClass and read only by the Holder static initializer, so it
     * must be set before getInstance is first called.
     */
    private static Class<? extends Client> sImplementationClass;

    // Singleton pattern
    public synchronized static void setImplementationClass(Class<? extends Client> cls) {
        if (sImplementationClass != null)
            throw new IllegalStateException("Client implementation already set: " + sImplementationClass.getName());
        sImplementationClass = cls;
    }

    /**
     * The JVM runs this static block once, on the first access to INSTANCE, and class
     * initialization makes that step thread-safe. A failure surfaces as
     * ExceptionInInitializerError, and getInstance then keeps failing.
     */
    private static final class Holder {
        static final Client INSTANCE;
        static {
            if (sImplementationClass == null)
                throw new IllegalStateException("SSH Client Implementation not set.");
            try {
                // Any exception from instantiation or from init, including a failing createStore
                // or initSSHClient, is wrapped below.
                INSTANCE = sImplementationClass.newInstance();
                INSTANCE.init();
            } catch (Exception ex) {
                throw new ExceptionInInitializerError(ex);
            }
        }
    }

    public static Client getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Milliseconds: the default 15000 gives both the connect wait and the authentication wait a
     * limit of 15 seconds each.
     */
    private int timeout = DEFAULT_TIMEOUT;
    private Store mStore;
    private final SshClient sshClient;
    /**
     * Keyed by HostDescriptor.getName(), so descriptors that share a name share one connection.
     */
    private Map<String,HostConnection> mConns = new HashMap<>();

    private Map<Path,KeyIdentityProvider> keys = new HashMap<>();

    /**
     * Captured before any per-session change and used for hosts that have no key file of their
     * own.
     */
    private final KeyIdentityProvider defaultIdentityProvider;
    private List<ClientListener> listeners = new CopyOnWriteArrayList<>();
    private ConfigFile cfgFile = ConfigFile.DEFAULT;
    private KnownHosts knownHosts = KnownHosts.DEFAULT_LENIENT;


    protected Client() {
        sshClient = SshClient.setUpDefaultClient();
        defaultIdentityProvider = sshClient.getKeyIdentityProvider();
    }

    public Store getStore() { return mStore; }

    protected abstract Store createStore();

    /**
     * The store is created before its listener is added. initSSHClient runs before the verifier
     * and resolver are set, so those two settings from init replace any the subclass made, and
     * start comes last.
     */
    private void init() {
        mStore = createStore();

        mStore.addStoreListener(new StoreListener() {

            @Override
            public void hostRemoved(StoreEvent event) {
                HostDescriptor desc = event.getHostDescriptor();
                closeConnection(desc);
            }
            @Override
            public void hostChanged(StoreEvent event) {
                // The old descriptor is used because the live connection is still stored under the
                // old name.
                HostDescriptor desc = (HostDescriptor)event.getOldDescriptor();
                closeConnection(desc);
            }
            @Override
            public void tunnelRemoved(StoreEvent event) {
                TunnelDescriptor desc = event.getTunnelDescriptor();
                try { closeTunnel(desc); }
                catch (IOException x) {}
            }
            @Override
            public void tunnelChanged(StoreEvent event) {
                TunnelDescriptor desc = (TunnelDescriptor)event.getOldDescriptor();
                try { closeTunnel(desc); }
                catch (IOException x) {}
            }
        });

        initSSHClient();
        
        sshClient.setServerKeyVerifier(knownHosts.getServerKeyVerifier() );
        sshClient.setHostConfigEntryResolver(cfgFile.getHostConfigEntryResolver());
        sshClient.start();
    }

    protected abstract URL getStoreURL();

    protected abstract void initSSHClient();
    public final SshClient getSSHClient() {
        return sshClient;
    }

    /**
     * Connects and waits up to the timeout for the session, then picks keys. A key file URL that
     * converts to a path gives a watcher over that single file. A URL that fails URI conversion
     * leaves the empty provider, so no key is offered. No key file at all falls back to the
     * client's default identities.
     */
    private final ClientSession createSession(HostDescriptor desc) throws IOException {
        ClientSession session =
            sshClient.connect(desc.getUsername(), desc.getHostname(), desc.getPort())
            .verify(getTimeout())
            .getSession();

        KeyIdentityProvider kip = KeyIdentityProvider.EMPTY_KEYS_PROVIDER;
        URL keyfile = desc.getKeyfile();
        if ( keyfile != null ) {
            Path p = null;
            try {
                URI uri = keyfile.toURI();
                p = Paths.get(uri);
            } catch (URISyntaxException e) {
                // likely won't happen
                Logger.severe( Client.class, e);
            }
            if ( p != null ) {
                kip = new ClientIdentitiesWatcher(Collections.singletonList(p), sshClient::getClientIdentityLoader, sshClient::getFilePasswordProvider, true);
            }
        } else {
            kip = defaultIdentityProvider;
        }
        session.setKeyIdentityProvider(kip);


        // Runs after the key provider is set but before the caller authenticates, so a subclass
        // can add further credentials here.
        initSession(session,desc);

        return session;
    }

    protected KnownHosts getKnownHosts() {
        return knownHosts;
    }
    protected void setKnownHosts( KnownHosts file ) {
        // Compares references: passing the current instance does nothing, and any other instance
        // replaces the client's verifier at once.
        if ( knownHosts != file ) {
            knownHosts = file;
            sshClient.setServerKeyVerifier(file.getServerKeyVerifier());
        }
    }

    protected ConfigFile getConfigFile() {
        return cfgFile;
    }
    
    protected void setConfigFile( ConfigFile cfg ) {
        if ( cfgFile != null) {
            cfgFile = cfg;
            sshClient.setHostConfigEntryResolver(cfg.getHostConfigEntryResolver() );
        }
    }

    
    /**
     * Returns null when the URL cannot be turned into a URI, and the failure is only logged.
     */
    protected static String convertURLToFilePath( URL url ) {
        String fName = null;
        try {
            URI fileURI = url.toURI();
            File f = new File(fileURI);
            fName = f.getAbsolutePath();
        } catch (URISyntaxException e) {
            // likely won't happen
            Logger.severe( Client.class, e);
        }

        return fName;
    }
    
    protected final void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    protected final int getTimeout() { return timeout; }

    protected abstract void initSession(ClientSession session, HostDescriptor desc);

    
    /**
     * Returns the cached connection for this name if there is one. Otherwise it authenticates a
     * new session, closing that session and rethrowing if authentication fails, so no failed
     * session is cached. Listeners are notified before the connection enters the map.
     */
    public final synchronized HostConnection openConnection(HostDescriptor host) throws IOException {
        String name = host.getName();
        HostConnection conn = mConns.get(name);
        if ( conn == null ) {
            ClientSession session = createSession(host);
            
            try {
                session.auth().verify(timeout);
            } catch (IOException | RuntimeException e) {
                session.close();
                throw e;
            }
            
            conn = new HostConnection(this,session,host);
            fireConnectionOpened(conn);
            mConns.put(name,conn);
        }
        return conn;
    }
    /**
     * Does nothing when no connection is stored under the name, so repeated calls are harmless.
     */
    public final synchronized void closeConnection(HostDescriptor host) {
        String name = host.getName();
        HostConnection conn = mConns.remove(name);
        if ( conn != null ) {
            conn.disconnect();
            fireConnectionClosed(conn);
        }
    }

    public final synchronized boolean isConnectionOpen( HostDescriptor host ) {
        String name = host.getName();
        return mConns.containsKey(name);
    }
    
    /**
     * Reuses the host's cached connection or opens and authenticates a new one first.
     */
    public final synchronized Tunnel openTunnel(TunnelDescriptor tunnelDesc) throws IOException {
        HostDescriptor host = tunnelDesc.getHost();
        HostConnection conn = openConnection(host);
        return conn != null ? conn.openTunnel(tunnelDesc) : null;
    }

    /**
     * Never opens a connection: if the host is not connected, there is no tunnel to close and the
     * call does nothing.
     */
    public final synchronized void closeTunnel(TunnelDescriptor tunnelDesc) throws IOException {
        HostDescriptor host = tunnelDesc.getHost();
        String connName = host.getName();
        HostConnection conn = mConns.get(connName);
        if ( conn != null )
            conn.closeTunnel(tunnelDesc);
    }

    public final synchronized boolean isTunnelOpen(TunnelDescriptor desc) {
        HostDescriptor host = desc.getHost();
        String connName = host.getName();
        HostConnection conn = mConns.get(connName);
        return conn != null && conn.isTunnelOpen(desc);
    }

    /**
     * Uses a separate session that is never cached and is closed whether authentication succeeds
     * or throws. The method takes no lock, so it does not block the other calls.
     */
    public final void testConnection(HostDescriptor host) throws IOException {
        ClientSession session = createSession(host);
        try {
            session.auth().verify(timeout);
        } finally {
            session.close();
        }
    }


    public final void addListener(ClientListener l) {
        listeners.add(l);
    }

    public final void removeListener(ClientListener l) {
        listeners.remove(l);
    }

    /**
     * The event is built only once at least one listener exists, and the same object goes to every
     * listener. The copy-on-write list iterates over a snapshot, so listeners added or removed
     * during dispatch do not change the current loop.
     */
    final void fireConnectionOpened(HostConnection conn) {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) e = new ClientEvent(this,ClientEvent.EventType.SESSION_OPENED,conn);
            l.connectionOpened(e);
        }
    }

    final void fireConnectionClosed(HostConnection conn) {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) e = new ClientEvent(this,ClientEvent.EventType.SESSION_CLOSED,conn);
            l.connectionClosed(e);
        }
    }

    final void fireTunnelOpened(Tunnel tunnel) {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) e = new ClientEvent(this,ClientEvent.EventType.TUNNEL_OPENED,tunnel);
            l.tunnelOpened(e);
        }
    }

    /**
     * Same lazy single-event dispatch, and this one is fired for tunnels that have closed.
     */
    final void fireTunnelClosed(Tunnel tunnel) {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) e = new ClientEvent(this,ClientEvent.EventType.TUNNEL_CLOSED,tunnel);
            l.tunnelClosed(e);
        }
    }
}
