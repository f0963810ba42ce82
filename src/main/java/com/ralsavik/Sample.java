/*
 * Command-line client that reads key==value arguments and prompts for a username and password on
 * the console. It fetches the authorization URL with those credentials, scoped to its host and
 * port, and keeps one named cookie element from the Set-Cookie headers. It then sends a GET, or a
 * POST or DELETE with a JSON body, to the main URL with that cookie attached, and writes the
 * response to the output file. All state passes through static fields, so parsing must run before
 * auth, and auth before either send method, which read cert and outputStream.
 */
package com.ralsavik;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

public class Sample {
	private static final String COOKIE = "Cookie";
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String FILENAME = "filename";
	private static final String SEPARATOR = "==";
	private static final String COOKIE_PROPERTY_NAME = "Set-Cookie";
	private static final String CERT_NAME = "MicexPassportCert";
	/**
	 * Set by auth to the matched cookie element's string form, then sent unchanged as the Cookie
	 * header of every service request.
	 */
	private static String cert;
	private static String login;
	private static String password;

	private static final String AUTHORIZATION_URL_NAME = "authorizationURL";
	/**
	 * parseInputParams replaces this value, and mainURL's, with the argument value or null, so
	 * these initial values are overwritten once parsing runs.
	 */
	private static String authorizationURL = "https://passport.sample.example/authenticate";
	private static final String MAIN_URL_NAME = "mainURL";
	private static String mainURL = "http://dev.api.sample.example";
	private static final String METHOD_TYPE_NAME = "methodTypeName";
	private static Method methodType;
	private static final String REQUEST_NAME = "request";
	private static String request;
	private static final String OUTPUT_FILE_NAME = "outputFileName";
	/**
	 * Opened during parsing. Response bodies from both request paths, or the saved file name after
	 * a download, are written here.
	 */
	private static FileOutputStream outputStream;

	/**
	 * Collects every validation message. A non-empty buffer after parsing makes the program print
	 * it with usage help and exit.
	 */
	private static StringBuilder errorText = new StringBuilder();
	/**
	 * Requires an interactive terminal, since System.console() returns null without one.
	 */
	private static Console console = System.console();

	
	/**
	 * DELETE request that can carry an entity, because HttpEntityEnclosingRequestBase accepts
	 * setEntity, so a JSON body can go with it.
	 */
	static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		/**
		 * Возвращает название http метода.
		 */
		public String getMethod() {
			return Method.DELETE.getMethodName();
		}
		/**
		 * Конструктор.
		 * 
		 * @param uri
		 *            адрес
		 */
		public HttpDeleteWithBody(String uri) {
			super();
			setURI(URI.create(uri));
		}
	}
	
	
	public static void main(String[] args) throws IOException {
		
		// Any exception from auth or the requests is printed here rather than thrown, so those
		// failures do not end with exit code 1 as invalid arguments do.
		try {
			
			// parse input params
			parseInputParams(args);

			// authorization
			auth();

			// request
			if (Method.GET.equals(methodType)) {
				// GET carries no body, so it takes sendGet; POST and DELETE go through sendMessage
				// with the request text.
				sendGet(mainURL);

			} else {
				sendMessage(methodType, mainURL, request);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * parse input params
	 * 
	 * @param args
	 */
	private static void parseInputParams(final String[] args) {
		Map<String, String> inputParams = createInputParamsMap(args);

		authorizationURL = parseStringParam(inputParams, AUTHORIZATION_URL_NAME, "Invalid URL for authorization");
		mainURL = parseStringParam(inputParams, MAIN_URL_NAME, "Invalid URL for call service");
		parseMethodType(inputParams);
		parseRequest(inputParams);
		parseOutputFileName(inputParams);

		// All five parsers run before this check, so the user sees every problem in one report.
		if (errorText.length() > 0) {			
			addInputParamManual();
			console.printf("%s", errorText.toString());
			
			System.exit(1);
		}
	}

	/**
	 * add input param to error text
	 */
	private static void addInputParamManual() {
		errorText.append("Input param format:\n");
		
		errorText.append(AUTHORIZATION_URL_NAME);errorText.append(SEPARATOR);
		errorText.append("URL for user authorization;\n");
		
		errorText.append(MAIN_URL_NAME);errorText.append(SEPARATOR);
		errorText.append("URL for call service;\n");
		
		errorText.append(METHOD_TYPE_NAME);errorText.append(SEPARATOR);
		errorText.append("request type (POST, GET or DELETE);\n");
		
		errorText.append(OUTPUT_FILE_NAME);errorText.append(SEPARATOR);
		errorText.append("file name for write response of service;\n");
		
		errorText.append(REQUEST_NAME);errorText.append(SEPARATOR);
		errorText.append("request params (not required);\n");
	}

	/**
	 * @return map of input params
	 */
	private static Map<String, String> createInputParamsMap(final String[] args) {
		Map<String, String> inputParams = new HashMap<>();

		for (final String arg : args) {
			// Limit 2 keeps later separators in the value. For example, "request=={"a"=="b"}"
			// gives key request and value {"a"=="b"}. "mainURL==" gives an empty value that
			// parseStringParam then rejects. Arguments without "==" are dropped, and a repeated
			// key keeps its last value.
			final String[] keyValue = arg.trim().split(SEPARATOR, 2);
			if (keyValue.length == 2) {
				inputParams.put(keyValue[0], keyValue[1]);
			}
		}
		return inputParams;
	}

	/**
	 * parse string param
	 */
	private static String parseStringParam(final Map<String, String> inputParams, final String paramName, final String errorMessage) {
		final String paramValue = inputParams.get(paramName);
		// The value is returned even when invalid, so callers store null or empty, and the exit
		// after parsing keeps it from being used.
		if (paramValue == null || paramValue.isEmpty()) {
			errorText.append(errorMessage);
			errorText.append("\n");
		}

		return paramValue;
	}
	
	/**
	 * parse method type
	 */
	private static void parseMethodType(final Map<String, String> inputParams) {
		// Matching is exact and case-sensitive, so "get" or a missing key yields null and an
		// error.
		methodType = Method.findByName(inputParams.get(METHOD_TYPE_NAME));
		if (methodType == null) {
			errorText.append("Invalid request type\n");
		}
	}
	
	/**
	 * parse request
	 */
	private static void parseRequest(final Map<String, String> inputParams) {
		request = inputParams.get(REQUEST_NAME);
		
		// Only GET may omit the request body. A null methodType also demands one, adding a second
		// message.
		if (!(Method.GET.equals(methodType)) && (request == null || request.isEmpty())) {
			errorText.append("Invalid request params\n");
		}
	}
	
	/**
	 * parse output file name 
	 */
	private static void parseOutputFileName(final Map<String, String> inputParams) {
		final String outputFileName = inputParams.get(OUTPUT_FILE_NAME);
		
		if (outputFileName != null && !outputFileName.isEmpty()) {
			try {
				// Creates or truncates the file during parsing, even if other arguments later
				// cause an exit.
				outputStream = new FileOutputStream(outputFileName);

			} catch (final FileNotFoundException e) {
				errorText.append("Can't create/open file ");
				errorText.append(outputFileName);
				errorText.append("\n");
			}
			
		} else {	
			errorText.append("Not found file name for write responce of service\n");
		}
	}
	
	/**
	 * authentication
	 */
	private static void auth() throws IOException {

		// enter login and password
		enterAuthData();

		final URL url = new URL(authorizationURL);
		final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(
				new AuthScope(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()),
				new UsernamePasswordCredentials(login, password) );
		final CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();
		final HttpGet httpGet = new HttpGet(authorizationURL);

		CloseableHttpResponse response = null;
		try {
			response = client.execute(httpGet);
			final Header[] headers = response.getHeaders(COOKIE_PROPERTY_NAME);

			if (headers != null) {
				for (Header header : headers) {
					for (final HeaderElement headerElement : header.getElements()) {

						// The first element named CERT_NAME, across all Set-Cookie headers, wins.
						if (CERT_NAME.equals(headerElement.getName())) {
							cert = headerElement.toString();
							console.printf("Authentication is successful\n");
							// Returning inside try still runs the finally block, closing the
							// response and the client.
							return;
						}
					}
				}
			}
			// Reached only when no header element matched, so authentication fails here.
			if (cert == null || cert.isEmpty()) {
				throw new IllegalStateException("Passport cookie not found");
			}
			
		} catch (final IOException e) {
			// Network or protocol failures are reported with the same message as a missing cookie.
			throw new IllegalStateException("Passport cookie not found");
		} finally {
			if (response != null) {
				response.close();
			}
			client.close();
		}
	}
	
	private static void enterAuthData() {
		console.printf("Enter your username: ");
		login = console.readLine();
		console.printf("Enter your password: ");
		// readPassword returns a char array, which is turned into the String kept for the
		// credentials.
		password = new String(console.readPassword());
	}



	/**
	 * send request POST or DELETE
	 */
	public static void sendMessage(final Method method, final String url, final String message) 
			throws IOException {

		final CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			final HttpEntityEnclosingRequestBase httpMethod = getHttpMethod(method, url);
			// The body is sent as application/json, and the cookie from auth identifies the user.
			httpMethod.setEntity(new StringEntity(message, ContentType.APPLICATION_JSON));
			httpMethod.setHeader(new BasicHeader(COOKIE, cert));
			
			final CloseableHttpResponse response = httpclient.execute(httpMethod);
			try {
				final HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) {
					// The status code is not checked, so error bodies are written to the output
					// file just like successful ones.
					responseEntity.writeTo(outputStream);
				}
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
	}
	
	/**
	 * Every method other than DELETE becomes POST; main never routes GET here.
	 */
	private static HttpEntityEnclosingRequestBase getHttpMethod(final Method method, final String url) {
		if (Method.DELETE.equals(method)) {
			return new HttpDeleteWithBody(url);
		}
		else {
			return new HttpPost(url);
		}
	}
	
	/**
	 * send request GET
	 */
	public static void sendGet(final String url)	throws IOException {

		final CloseableHttpClient httpclient = HttpClients.createDefault();
		// Declared outside the try so the name is still available after the response and client
		// are closed.
		String fileName = null;
		try {
			final HttpGet httpMethod = new HttpGet(url);
			httpMethod.setHeader(new BasicHeader(COOKIE, cert));

			final CloseableHttpResponse response = httpclient.execute(httpMethod);
			try {
				// When the response names an attachment, saveFile consumes the body and the output
				// file gets nothing from the entity.
				fileName = saveFile(response);
				
				if (fileName == null) {
					final HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null) {
						responseEntity.writeTo(outputStream);
					}
				}
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
			
		if (fileName != null) {
			// After a download, the output file receives the saved file's name instead of the
			// content.
			outputStream.write(fileName.getBytes());
		}
	}

	/**
	 * save output file
	 */
	private static String saveFile(final CloseableHttpResponse response) throws IOException {
		String fileName = null;

		for (final Header header : response.getAllHeaders()) {
			if (CONTENT_DISPOSITION.equalsIgnoreCase(header.getName())) {
				
				// For example, a Content-Disposition of attachment; filename="dir/report.csv"
				// yields report.csv, created or overwritten in the working directory.
				for (final HeaderElement headerElement : header.getElements()) {
					for (final NameValuePair param : headerElement.getParameters()) {
						if (FILENAME.equals(param.getName())) {
							// keep only the base name so the server can't choose a path
							fileName = new File(param.getValue()).getName();
							
							try (FileOutputStream fileStream = new FileOutputStream(fileName)) {
								response.getEntity().writeTo(fileStream);
							}
						}
					}
				}
			}
		}

		// Null unless some Content-Disposition header carried a filename parameter.
		return fileName;
	}
	


	// type of methods
	private enum Method {
		/**
		 * These strings are what findByName compares against, so arguments must use this exact
		 * uppercase spelling.
		 */
		DELETE("DELETE"), 
		POST("POST"),
		GET("GET");
		
		/**
		 * название метода POST, DELETE
		 */
		private String methodName;
		
		/**
		 * конструктор
		 * @param method название метода
		 */
		Method(String method) {
			methodName = method;
		}

		/**
		 * Возвращает название метода
		 */
		public String getMethodName() {
			return methodName;
		}
		
		/**
		 * поиск метода по названию
		 * @param methodName название метода
		 * @return метод с таким названием или null если не нашли
		 */
		static public Method findByName(final String methodName){
			// A linear scan over the three constants; a null name matches none and returns null.
			for (final Method method : Method.values()) {
				if (method.getMethodName().equals(methodName)){
					return method;
				}
			}
			return null;
		}
	}
}
