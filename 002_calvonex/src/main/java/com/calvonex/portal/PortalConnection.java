/*
 * Abstract client for an HTTPS portal that speaks XML-RPC and also accepts plain form posts and
 * GET requests. Subclasses supply the host property name and the base path. A command line is
 * parsed with commons-cli. It requires a user and password, logs in through the XML-RPC "login"
 * method, and passes the remaining words to executeCommand, which knows only "login" here. A
 * single HttpClient serves direct requests and also carries the lazily built XML-RPC client, so
 * both share connections and HTTP state. Cached credentials plus a flag let repeated calls to
 * login() skip the server once authenticated.
 */
package com.calvonex.portal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public abstract class PortalConnection {
	private static final String defaultHost = "support.portal.example";
	/**
	 * Shared by plain requests and, via the transport factory, by XML-RPC calls.
	 */
	private HttpClient httpClient;
	/**
	 * Built on first use by getXmlRpcClient and reused afterwards.
	 */
	private XmlRpcClient xmlClient;
	/**
	 * Empty rather than null, so the equals checks in login work on the first call.
	 */
	private String username = "";
	private String password = "";
	private boolean hasAuthenticated;
	
	protected PortalConnection() {
		// A multi-threaded manager allows several connections at once. For example, a stream from
		// doGetRaw can stay open while another request runs.
		MultiThreadedHttpConnectionManager conn_manager = new MultiThreadedHttpConnectionManager();
		this.httpClient = new HttpClient(conn_manager);
		this.hasAuthenticated = false;
	}
	
	public void executeCommandLine(String[] args) throws PortalException {
		Options options = new Options();
		this.addCommandLineOptions(options);

		try {
			// The last argument stops parsing at the first non-option. Example: "-u a -p b login
			// --x" leaves ["login", "--x"] as the command and its arguments.
			CommandLine line = new GnuParser().parse(options, args, true);
			this.processCommandLine(line);
			
			//
			// Get command and command-line arguments.
			//
			
			List<String> rest = line.getArgList();

			if (rest.isEmpty()) {
				throw new PortalException(PC_SGXX_Portal_command_not_specified);
			}
			
			String command = rest.get(0);
			String[] command_args = rest.subList(1, rest.size())
					.toArray(new String[0]);
			this.executeCommand(command, command_args);
		} catch (PortalException e) {
			// PortalExceptions pass through unchanged. Any other failure, such as a missing
			// required option, is wrapped below.
			throw e;
		} catch (Exception e) {
			throw new PortalException(PC_Unable_to_execute_SGXX_Portal_command_line, e);
		}
	}

	protected void addCommandLineOptions(Options options) {
		//
		// Username and password.
		//

		Option user_opt = new Option("u", "user", true, "portal username");

		// When this option is absent, parse throws, and executeCommandLine reports that as a
		// command-line failure.
		user_opt.setRequired(true);

		options.addOption(user_opt);

		Option password_opt = new Option("p", "password", true, "portal password");

		password_opt.setRequired(true);

		options.addOption(password_opt);

		//
		// Options that are valid only for testing the portal.
		//

		options.addOption(new Option(null, "key-store", true, "key-store file"));

		options.addOption(new Option(null, "key-password", true,
				"key-store password"));
	}

	protected synchronized void processCommandLine(CommandLine line)
			throws Exception {
		// The host differs from the default only when the subclass's host system property is set.
		// Only then is a test socket factory installed.
		if (!defaultHost.equals(this.getHost())) {
			//
			// The override options are allowed only if the Portal host has been
			// overridden.
			//

			String key_store = line.getOptionValue("key-store");
			TestPortalSocketFactory portal_socket_factory;

			if (key_store != null) {
				String key_password = line.getOptionValue("key-password");
				portal_socket_factory = new TestPortalSocketFactory(key_store,
						key_password);
			} else {
				portal_socket_factory = new TestPortalSocketFactory();
			}

			Protocol portal_protocol = new Protocol(this.getScheme(),
					portal_socket_factory, this.getPort());

			// Registers the protocol in commons-httpclient's static registry for this scheme,
			// which affects every HttpClient in the JVM.
			Protocol.registerProtocol(this.getScheme(), portal_protocol);
		}

		//
		// Options that always apply.
		//

		this.username = line.getOptionValue("user");
		this.password = line.getOptionValue("password");

		// Authenticates before any command runs.
		this.login(this.username, this.password);
	}

	protected synchronized void login() throws PortalException {
		this.login(this.username, this.password);
	}
	
	public synchronized void login(String username, String password)
			throws PortalException {
		// Different credentials invalidate an earlier login, so the server is asked again.
		if ((!this.username.equals(username))
				|| (!this.password.equals(password))) {
			this.hasAuthenticated = false;
		}

		if (!this.hasAuthenticated) {
			// The single map is sent as the one struct parameter of the XML-RPC login call.
			HashMap map = new HashMap();

			map.put("username", username);
			map.put("password", password);

			try {
				this.executeXmlRpcMethod("login", new Object[] { map });
			} catch (PortalException e) {
				throw e;
			} catch (XmlRpcException e) {
				// Faults that lack the marker text count as the server not responding. Otherwise
				// the first marker is stripped. Example: "roundup.cgi.exceptions.Unauthorised"
				// becomes "Could not log in: Unauthorised".
				if (e.getMessage().indexOf(ROUNDUP_CGI_EXCEPTIONS) == -1) {
					throw new PortalException(PC_The_SGXX_Portal_is_not_responding, e);
				}
				
				String msg = PC_Could_not_log_in + e.getMessage();
				
				msg = msg.replaceFirst(ROUNDUP_CGI_EXCEPTIONS, "");
				
				throw new PortalException(msg, e);
			} catch (Exception e) {
				throw new PortalException(PC_Unable_to_communicate_with_the_SGXX_Portal, e);
			}

			// Credentials and the flag change only after a successful call, so a failed login
			// leaves the previous state intact.
			this.username = username;
			this.password = password;
			this.hasAuthenticated = true;
		}
	}

	public void executeCommand(String command, String[] args)
			throws PortalException {
		try {
			// "login" is the only command handled here. Any other name raises an unknown-command
			// error.
			if (command.equals("login")) {
				this.loginCommand(args);
			} else {
				throw new PortalException(PC_Unknown_SGXX_Portal_command + command);
			}
		} catch (PortalException e) {
			throw e;
		} catch (Exception e) {
			throw new PortalException(PC_Unable_to_execute_SGXX_Portal_command, e);
		}
	}

	public void loginCommand(String[] args) throws HttpException, IOException,
			PortalException {
		this.login();
	}

	public String doGet(String path) throws HttpException, IOException, PortalException {
		// Does nothing remote when already authenticated with the stored credentials.
		this.login();

		// Resolves path against the portal's base URI as a relative reference.
		String uri = new URI(this.getURI(), path, false).toString();
		GetMethod get = new GetMethod(uri);
		return this.doHttpMethod(get);
	}
	
	/**
	 * Holds the GET method so the connection can be returned when the caller closes the stream.
	 */
	public class PortalInputStream extends BufferedInputStream {
		protected GetMethod get = null;
		
		public PortalInputStream(GetMethod get, InputStream ins) throws IOException {
			super(ins);
			
			this.get = get;
		}
		
		public void close() throws IOException {
			super.close();
			
			this.get.releaseConnection();
		}
	}
	
	public InputStream doGetRaw(URL raw) throws HttpException, IOException, PortalException {
		this.login();

		// Takes only the user info, path and query from the given URL. Scheme, host and port
		// always come from this connection.
		URI uri = new URI(this.getScheme(), raw.getUserInfo(), this.getHost(), this.getPort());
		
		uri.setEscapedPath(raw.getPath());
		uri.setEscapedQuery(raw.getQuery());
		
        GetMethod method = new GetMethod(uri.toString());

        this.httpClient.executeMethod(method);

        // The connection stays held until the caller closes this stream.
        return new PortalInputStream(method, method.getResponseBodyAsStream());
	}

	protected Object runRemoteCommand(String command, Option[] option_table,
			String[] args) throws XmlRpcException, ParseException, PortalException {
		Options options = new Options();

		// Copies each option into a fresh Options set, then delegates.
		for (int i = 0; i < option_table.length; ++i) {
			options.addOption(option_table[i]);
		}

		return this.runRemoteCommand(command, options, args);
	}

	protected Object runRemoteCommand(String command, Options options,
			String[] args) throws XmlRpcException, ParseException, PortalException {
		CommandLine line = new GnuParser().parse(options, args, true);
		HashMap map = new HashMap();

		Iterator i = options.getOptions().iterator();

		while (i.hasNext()) {
			Option opt = (Option) i.next();
			String long_opt = opt.getLongOpt();
			// Each option is keyed by its long name with hyphens turned into underscores, for
			// example key-store becomes key_store.
			String name = long_opt.replace('-', '_');

			// True for options allowing more than one value, such as those built by newOption with
			// multiple set. Their key gets an "s" suffix, so file-name becomes file_names.
			if (opt.hasArgs()) {
				String[] values = line.getOptionValues(long_opt);

				if (values == null) {
					// An absent multi-value option is sent as an empty array, an absent single
					// value as an empty string, and a flag as a Boolean.
					values = new String[0];
				}

				map.put(name + "s", values);
			} else if (opt.hasArg()) {
				String value = line.getOptionValue(long_opt);

				if (value == null) {
					value = new String();
				}

				map.put(name, value);
			} else {
				map.put(name, Boolean.valueOf(line.hasOption(long_opt)));
			}
		}

		return this.executeXmlRpcMethod(command, new Object[] { map });
	}

	protected Object executeXmlRpcMethod(String method, Object[] params)
			throws XmlRpcException, PortalException {
		XmlRpcClient xc;
		
		try {
			// Only failures while building the client are wrapped here. Faults from execute reach
			// the caller as XmlRpcException.
			xc = this.getXmlRpcClient();
		} catch (Exception e) {
			throw new PortalException(PC_Unable_to_connect_to_the_SGXX_Portal, e);
		}
		
		return xc.execute(method, params);
	}

	protected String doPost(ArrayList<NameValuePair> form)
			throws IOException, PortalException {
		// Only this list overload logs in first. The array overloads post without authenticating.
		this.login();

		return this.doPost(form.toArray(new NameValuePair[form.size()]));
	}

	protected String doPost(NameValuePair[] form) throws IOException {
		// An empty path posts to the base URI itself.
		return this.doPost("", form);
	}

	protected String doPost(String path, NameValuePair[] form)
			throws IOException {
		String uri = new URI(this.getURI(), path, false).toString();
		PostMethod post = new PostMethod(uri);

		post.setRequestBody(form);

		return this.doHttpMethod(post);
	}

	private String doHttpMethod(HttpMethodBase method) throws IOException {
		try {
			this.httpClient.executeMethod(method);

			InputStream is = method.getResponseBodyAsStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String input_line;

			// Reads the body line by line with the platform default charset. Each line, including
			// the last, ends with '\n' whatever the server's line endings.
			while ((input_line = br.readLine()) != null) {
				builder.append(input_line);
				builder.append('\n');
			}

			return builder.toString();
		} finally {
			// Released after the body is fully read, or when the request or the read fails.
			method.releaseConnection();
		}
	}

	protected void addFormValue(ArrayList<NameValuePair> form, String field,
			String value) {
		form.add(new NameValuePair(field, value));
	}

	protected void addFormValues(ArrayList<NameValuePair> form, String field,
			String[] values) {
		// A null array adds nothing, and each value adds one pair under the same field name.
		if (values == null) {
			return;
		}

		for (int i = 0; i < values.length; ++i) {
			this.addFormValue(form, field, values[i]);
		}
	}

	public URI getURI() {
		try {
			return new URI(this.getScheme(), null, this.getHost(),
					this.getPort(), this.getPath());
		} catch (URIException e) {
			// Rethrown as an Error, so callers of getURI need not handle a checked exception.
			throw new Error("Invalid URI", e);
		}
	}
	
	public String getURIAsString() {
		return this.getURI().toString();
	}
	
	public String getRegistrationURLAsString() {
		return this.getURIAsString() + "user?@template=register";
	}
	
	public String getSupportRequestURLAsString() {
		return this.getURIAsString() + "issue?@template=submit";
	}

	protected String getScheme() {
		return new String(HttpsURL.DEFAULT_SCHEME);
	}

	protected String getHost() {
		// Uses the default host unless the subclass's property is set. processCommandLine compares
		// against this result.
		return System.getProperty(this.getHostProperty(), defaultHost);
	}

	protected abstract String getHostProperty();

	protected int getPort() {
		return HttpsURL.DEFAULT_PORT;
	}

	protected Option newOption(String opt, String longOpt, boolean hasArg,
			String description, boolean isRequired, boolean multiple) {
		Option o = new Option(opt, longOpt, hasArg, description);

		o.setRequired(isRequired);

		if (multiple) {
			// Unlimited values make hasArgs true, which sets the "s"-suffixed key in
			// runRemoteCommand.
			o.setArgs(Option.UNLIMITED_VALUES);
		}

		return o;
	}

	protected Option newOption(String opt, String longOpt, boolean hasArg,
			String description, boolean isRequired) {
		return this.newOption(opt, longOpt, hasArg, description, isRequired,
				false);
	}
	
	private synchronized XmlRpcClient getXmlRpcClient() throws URIException, MalformedURLException {
		// Built once under the lock. The server URL is fixed at that moment, so later changes to
		// the host property do not affect it.
		if (this.xmlClient == null) {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	
			config.setServerURL(new URL(this.getURIAsString()));
	
			this.xmlClient = new XmlRpcClient();
	
			XmlRpcCommonsTransportFactory factory = new XmlRpcCommonsTransportFactory(
					this.xmlClient);
	
			// Routes XML-RPC through the shared HttpClient, so it uses the same connections and
			// any protocol registered above.
			factory.setHttpClient(this.httpClient);
	
			this.xmlClient.setTransportFactory(factory);
			this.xmlClient.setConfig(config);
		}
		
		return this.xmlClient;
	}

	protected abstract String getPath();

	protected void doMain(String[] args) {
		try {
			// executeCommandLine wraps every Exception as a PortalException, which is printed here
			// before the process exits with status 1.
			this.executeCommandLine(args);
		} catch (PortalException e) {
			System.err.println("error: " + e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * Marker searched for in login fault messages and removed from the text shown to the user.
	 */
	private static final String ROUNDUP_CGI_EXCEPTIONS = "roundup.cgi.exceptions.";
	private static final String PC_SGXX_Portal_command_not_specified = "Sourcery G++ Portal command not specified.";
	private static final String PC_Unable_to_execute_SGXX_Portal_command_line = "Unable to execute Sourcery G++ Portal command-line.";
	private static final String PC_Unknown_SGXX_Portal_command = "Unknown Sourcery G++ Portal command: ";
	private static final String PC_Unable_to_execute_SGXX_Portal_command = "Unable to execute Sourcery G++ Portal command.";
	private static final String PC_The_SGXX_Portal_is_not_responding = "The Sourcery G++ Portal is not responding; please try again later.";
	private static final String PC_Unable_to_communicate_with_the_SGXX_Portal = "Unable to communicate with the Sourcery G++ Portal; please email support@portal.example.";
	private static final String PC_Unable_to_connect_to_the_SGXX_Portal = "Unable to connect to the Sourcery G++ Portal; please email support@portal.example.";
	private static final String PC_Could_not_log_in = "Could not log in: ";
}
