/*
 * Checks whether the servers for one service type can be reached, and posts the outcome as a
 * ResultEvent on the default EventBus. The server list comes from configuration or, for manual
 * sign-in, from the first selectable authenticator. startCheck then runs an AsyncTask subclass
 * chosen by the service type. When the connection is not manual, that task first resolves DNS SRV
 * records for the sign-in domain and may ping their targets instead of the configured servers.
 * Each candidate gets one ping on a background thread, and the first reply ends the check;
 * otherwise the DiagnoseResult gets an error title, suggestions and the list of servers tried.
 */
package com.cisco.jabber.system.networkdiagnose;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.config.ConfigManager;

import events.ResultEvent;

import org.greenrobot.eventbus.EventBus;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Constants.TriBool;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.AuthenticatorInfo;
import com.cisco.jabber.jcf.systemservicemodule.AuthenticatorInfoVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.Cache;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class NetworkDiagnoser
{
    private int serviceType;
    /**
     * Set by loadServers. When it is false, startCheck switches the task to SRV lookup for the
     * sign-in domain.
     */
    private boolean manualConnection;
    /**
     * Filled by loadServers before each task is built, and handed to the task as its list of given
     * servers.
     */
    private List<String> servers = new ArrayList<>();
    /**
     * The most recently started task, kept so that a new check or cancelTask can cancel it.
     */
    private BaseCheckTask task;

    NetworkDiagnoser(int serviceType)
    {
        this.serviceType = serviceType;
    }

    static boolean isReachable(String server) {
        return ping(server);
    }

    /**
     * Runs the platform ping binary for one echo request and treats exit code 0 as reachable. Any
     * exception while starting or waiting for the process is logged and gives false.
     */
    private static boolean ping(String server)
    {
        boolean success = false;
        Runtime runtime = Runtime.getRuntime();
        BufferedReader buffReader = null;
        BufferedReader buffFailReader = null;
        try
        {
            Process process = runtime.exec(new String[] {"/system/bin/ping", "-c", "1", server});

            buffReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            buffFailReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line = "";

            // Both output streams are read to the end before waitFor, so the process is not left
            // blocked on a full pipe; the text itself is thrown away.
            while ((line = buffReader.readLine()) != null)
            {
            }
            while ((line = buffFailReader.readLine()) != null)
            {
            }
            int val = process.waitFor();
            success = (val == 0);

        }
        catch (Exception e)
        {
            Logger.error(Logger.LoggerModule.NETWORK_DIAGNOSE, NetworkDiagnoser.class, "CheckServerReachableTask", "ping " + server + "raise Exception. e:" + e);
        }
        finally
        {
            try
            {
                if (buffReader != null)
                    buffReader.close();
                if (buffFailReader != null)
                    buffFailReader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return success;
    }

    private ConfigManager getSessionService() {
        return JcfServiceManager.getInstance().getConfigManager();
    }

    /**
     * Builds the configured candidates in ping order. Empty or null addresses are left out, so the
     * list can be empty.
     */
    private List<String> getServersForType(int serviceType)
    {
        List<String> servers = new ArrayList<>();
        String server = "";

        if (1200 == serviceType)
        {
            server = getSessionService().getSettingsDelegate().getPresenceServerAddress(true);
        }
        else if (1201 == serviceType)
        {
            server = getSessionService().getSettingsDelegate().getPresenceServerAddress(false);
            // With no presence address configured, a fixed default host is used.
            if (TextUtils.isEmpty(server))
            {
                server = "loginp.webexconnect.com";
            }
            else
            {
                Pattern regex = Pattern.compile("://(.*?)/");
                Matcher matcher = regex.matcher(server);
                if (matcher.find())
                {
                    String tmp = matcher.group();
                    server = tmp.substring(3, tmp.length() - 1);
                }
            }
        }
        else if (2100 == serviceType)
        {
            // The TFTP server goes in before the CCMCIP server, so it is pinged first.
            String primary = getSessionService().getPhoneConfigDelegate().getTftpServer();
            if (!TextUtils.isEmpty(primary))
            {
                servers.add(primary);
            }
            server = getSessionService().getPhoneConfigDelegate().getCcmcipServer();
        }

        if (!TextUtils.isEmpty(server))
        {
            servers.add(server);
        }
        return servers;
    }

    private String getDomainName()
    {
        String domain = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getServicesDomain();
        if (TextUtils.isEmpty(domain))
            domain = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getPresenceDomain();
        if (TextUtils.isEmpty(domain))
        {
            // fall back to the part of the user name after '@'
            String username = JcfServiceManager.getInstance().getSystemServiceManager().getSignedInUsername();
            int index = username.lastIndexOf('@');
            if (index < username.length())
                domain = username.substring(index + 1, username.length());
        }

        return domain;
    }

    /**
     * Decides which servers the task gets. Service type 1201 always uses the configured address;
     * other types use the manual authenticator settings when manual login is on.
     */
    private void loadServers()
    {
        if (1201 == serviceType)
        {
            servers = getServersForType(serviceType);
        }
        else
        {
            if (getSessionService().getSettingsDelegate().isUrlProvisionSucceeded() )
            {
                manualConnection = getSessionService().getSettingsDelegate().isManualLogin();
            }
            else
            {
                manualConnection = getSessionService().getSettingsDelegate().isManualLogin();
            }

            if (manualConnection)
            {
                // Only the first selectable authenticator is read. Its id decides whether one
                // connection setting or the first three are taken as servers.
                AuthenticatorInfoVector selectedAuthenticators = SFHelper.getSystemService().getManualConnectionSettings().getSelectableAuthenticators();
                if (selectedAuthenticators != null && selectedAuthenticators.size() > 0)
                {
                    servers = new ArrayList<>();
                    AuthenticatorInfo selectedAuthenticatorInfo = selectedAuthenticators.get(0);
                    long manualSelectedAuthId = selectedAuthenticatorInfo.getAuthenticatorId();
                    if (1200L == manualSelectedAuthId ||
                            1000L == manualSelectedAuthId)
                    {
                        servers.add(selectedAuthenticatorInfo.getConnectionSettings().get(0).getValue());
                    }
                    else if (2100L == manualSelectedAuthId)
                    {
                        servers.add(selectedAuthenticatorInfo.getConnectionSettings().get(0).getValue());
                        servers.add(selectedAuthenticatorInfo.getConnectionSettings().get(1).getValue());
                        servers.add(selectedAuthenticatorInfo.getConnectionSettings().get(2).getValue());
                    }
                }
                // If the authenticator gave no servers, the configured addresses are used instead,
                // so a manual connection still has candidates.
                if (servers.isEmpty())
                {
                    servers = getServersForType(serviceType);
                }
            }
            else
            {
                servers = getServersForType(serviceType);
            }
        }
    }

    /**
     * cancel(true) may interrupt the ping in progress, and onPostExecute then posts nothing.
     */
    public void cancelTask()
    {
        if (task != null)
            task.cancel(true);
    }

    /**
     * Posts a DiagnoseResult built with code 1 right away, without a task. Its title and
     * suggestion are set only when the device has no network connection.
     */
    public void reportResult()
    {
        DiagnoseResult result = new DiagnoseResult(serviceType, 1);
        if (!NetworkUtils.isNetworkConnectionAvailable())
        {
            result.setTitleId(R.string.no_network);
            result.addSuggestion(R.string.suggestion_no_network);
        }
        ResultEvent resultEvent = new ResultEvent(result);
        EventBus.getDefault().post(resultEvent);
    }

    /**
     * A started AsyncTask can run only once, so each check builds a new task after cancelling the
     * old one. loadServers has to run first because it fills both servers and manualConnection.
     */
    public void startCheck()
    {
        if (task != null)
            task.cancel(true);

        loadServers();
        if (1201 == serviceType)
        {
            task = new BaseCheckTask(servers, serviceType);
        }
        else
        {
            if (1200 == serviceType)
            {
                task = new UdsTask(servers, serviceType);
            }
            else
            {
                task = new CuploginTask(servers, serviceType);
            }
            // For non-manual connections the SRV lookup needs the domain, and
            // useGivenServers=false lets getServerList run that lookup.
            if (!manualConnection)
            {
                String domain = getDomainName();
                task.setDomain(domain);
                task.setUseGivenServers(false);
            }
        }

        task.execute();
    }

    /**
     * Gets its server list from SRV lookup. When URL provisioning has succeeded and the
     * "_cisco-uds._tcp." name answered, the provisioned servers are used instead of the SRV
     * targets.
     */
    private static class UdsTask extends BaseCheckTask
    {
        UdsTask(List<String> servers, long serviceType)
        {
            super(servers, serviceType);
        }

        @Override
        protected List<String> getServerList()
        {
            if (useGivenServers)
            {
                return getServers();
            }
            else
            {
                // The lookup runs before the provisioning test, so its error title and suggestions
                // are recorded in result even when the given servers are returned.
                List<String> servers = lookupSrvTargets();
                if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUrlProvisionSucceeded() && "_cisco-uds._tcp.".equals(getSucceededService()))
                {
                    return getServers();
                }
                return servers;
            }
        }
    }

    /**
     * Works like UdsTask, but the given servers win only when the "_cuplogin._tcp." name answered.
     */
    private static class CuploginTask extends BaseCheckTask
    {
        CuploginTask(List<String> servers, long serviceType)
        {
            super(servers, serviceType);
        }

        @Override
        protected List<String> getServerList()
        {
            if (useGivenServers)
            {
                return getServers();
            }
            else
            {
                List<String> servers = lookupSrvTargets();
                if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUrlProvisionSucceeded() && "_cuplogin._tcp.".equals(getSucceededService()))
                {
                    return getServers();
                }
                return servers;
            }
        }
    }

    /**
     * The base task pings the given server list unchanged. The subclasses override getServerList
     * to choose it through DNS SRV lookup.
     */
    private static class BaseCheckTask extends AsyncTask<String, Void, DiagnoseResult>
    {
        /**
         * Appended to each SRV service prefix; when it is null the query names end in "null".
         */
        protected String domain;
        boolean useGivenServers = true;

        private List<String> servers;
        /**
         * Empty until an SRV query succeeds, then holds the service prefix that answered.
         */
        private String succeededService = "";
        DiagnoseResult result;
        /**
         * UNKNOWN means no DNS answer was seen, FALSE means only timeouts, and TRUE means some DNS
         * server answered or a ping got through.
         */
        private TriBool srvResult = TriBool.UNKNOWN;

        BaseCheckTask(List<String> servers, long serviceType)
        {
            this.servers = servers;
            result = new DiagnoseResult(serviceType, 2);
        }

        /**
         * Queries the three service names in order and keeps the targets of the first one that
         * returns records. A DNS server list given as comma-separated text replaces the resolver's
         * default servers.
         */
        List<String> lookupSrvTargets()
        {
            String[] nameservers = null;
            String rawDnsServerList = NetworkUtils.getDNSServerList();
            if (!TextUtils.isEmpty(rawDnsServerList))
            {
                nameservers = rawDnsServerList.split(",");
            }
            // Reloads the system resolver settings so that the default ExtendedResolver picks up
            // the current network's DNS servers.
            ResolverConfig.refresh();
            List<String> srvTargets = new ArrayList<>();
            StringBuilder servers = new StringBuilder();
            try
            {
                String[] service_types = {"_cisco-uds._tcp.",
                        "_cuplogin._tcp.",
                        "_collab-edge._tls."};

                for (String service_type : service_types)
                {
                    String serviceName = service_type + domain;
                    Lookup srvLookup = new Lookup(serviceName, Type.SRV);
                    List<SRVRecord> srvRecordsList = runLookup(srvLookup, nameservers);
                    if (srvLookup.getResult() == Lookup.TRY_AGAIN)
                    {
                        // A timeout downgrades only the UNKNOWN state. If an earlier name got a
                        // definite answer, srvResult stays TRUE.
                        if (srvResult == TriBool.UNKNOWN)
                        {
                            srvResult = TriBool.FALSE;
                        } // if srv not get response, will not record srv id, waiting next srv query.
                        Logger.info(Logger.LoggerModule.NETWORK_DIAGNOSE, NetworkDiagnoser.class, "dnsSrvQuery", "DNS SRV query timeout!");
                    }
                    else if (srvLookup.getResult() == Lookup.SUCCESSFUL)
                    {
                        succeededService = service_type;
                        for (SRVRecord srv : srvRecordsList)
                        {
                            srvTargets.add(srv.getTarget().toString());
                            servers.append(srv.getTarget().toString()).append(",");
                        }
                        srvResult = TriBool.TRUE;
                        // The first successful name ends the loop, so later service names are not
                        // queried.
                        break;
                    }
                    else if (srvLookup.getResult() == Lookup.TYPE_NOT_FOUND || srvLookup.getResult() == Lookup.HOST_NOT_FOUND)
                    {
                        // A not-found reply still shows that DNS is working, so it counts as TRUE.
                        // For example, if the first name times out and the other two are not
                        // found, the state is TRUE with no targets, and the DNS suggestions below
                        // are added.
                        srvResult = TriBool.TRUE;
                    }
                }
                if (srvResult.isTrue() && srvTargets.size() == 0)
                {
                    result.setTitleId(R.string.imp_login_errorcode_208);
                    result.addSuggestion(R.string.suggestion_set_dns_8888);
                    result.addSuggestion(R.string.suggestion_contact_admin);
                }
                else if (srvResult.isFalse())
                {
                    result.setTitleId(R.string.err_server_unreachable);
                    result.addSuggestion(R.string.suggestion_no_internet);
                }
            }
            catch (Exception e)
            {
                Logger.error(Logger.LoggerModule.NETWORK_DIAGNOSE, NetworkDiagnoser.class, "lookupSRVRecords", "DNS SRV query for " + domain + " throw exception: " + e);
            }
            Logger.info(Logger.LoggerModule.NETWORK_DIAGNOSE, NetworkDiagnoser.class, "dnsSrvQuery", "DNS SRV query finish. domain:" + domain + ",succeedSrv:" + succeededService + ",result: " + servers.toString());
            return srvTargets;
        }

        @Override
        protected DiagnoseResult doInBackground(String... serverList)
        {

            List<String> servers = getServerList();
            // Servers are pinged only while result reports success; otherwise the result is
            // returned with the title and suggestions set earlier.
            if (result.isSuccessful())
            {
                for (String server : servers)
                {
                    boolean isReachable = isReachable(server);
                    Logger.info(Logger.LoggerModule.NETWORK_DIAGNOSE, NetworkDiagnoser.class, "CheckServerReachableTask", server + " is" + (isReachable?"":" NOT ")  + " reachable.");
                    if (isReachable)
                    {
                        // The -1 title and the early return mark success. The remaining servers
                        // are not pinged.
                        srvResult = TriBool.TRUE;
                        result.setTitleId(-1);
                        return result;
                    }
                }
                if (servers.size() > 1)
                    result.setTitleId(R.string.err_servers_unreachable);
                else
                    result.setTitleId(R.string.err_server_unreachable);
                result.setDetails(servers);

                // The suggestion to check internet access is left out only when DNS is known to
                // have answered; with given servers and no lookup, srvResult stays UNKNOWN, so it
                // is added.
                if (!srvResult.isTrue())
                    result.addSuggestion(R.string.suggestion_no_internet);
                result.addSuggestion(R.string.suggestion_contact_admin);
            }
            return result;
        }

        List<String> getServers() { return servers; }
        String getSucceededService() { return succeededService; }

        protected List<String> getServerList() { return servers; }

        /**
         * Every query gets a new resolver and an empty Cache, so answers from earlier lookups are
         * never reused. When the lookup yields no records, run returns null and an empty list is
         * given back; callers check getResult to learn why.
         */
        List<SRVRecord> runLookup(Lookup lookup, String[] nameservers) throws Exception
        {
            List<SRVRecord> list = new ArrayList<>();

            ExtendedResolver localExtendedResolver = nameservers != null ? new ExtendedResolver(nameservers) : new ExtendedResolver();
            lookup.setResolver(localExtendedResolver);
            lookup.setCache(new Cache());
            Record[] records = lookup.run();
            if (records == null)
            {
                return list;
            }

            for (Record recorder: records)
            {
                // The query asks only for Type.SRV, which is why each answer record is cast to
                // SRVRecord.
                list.add((SRVRecord) recorder);
            }
            return list;
        }

        @Override
        protected void onPostExecute(DiagnoseResult result) {
            // Runs on the main thread. A cancelled task posts no event, so an old check cannot
            // overwrite the result of a newer one.
            if (isCancelled()) return;

            ResultEvent event = new ResultEvent(result);
            EventBus.getDefault().post(event);
        }

        public void setDomain(String domain)
        {
            this.domain = domain;
        }

        void setUseGivenServers(boolean useGivenServers)
        {
            this.useGivenServers = useGivenServers;
        }
    }
}
