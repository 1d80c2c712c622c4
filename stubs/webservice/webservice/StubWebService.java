// Small replacement for the app's SOAP web service (account + features services), on the JDK alone,
// because the real service can't be had here. Members and sessions live in memory.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubWebService {

	public static final String ACCOUNT_PATH = "/secure/accountmanagement.asmx";
	public static final String FEATURES_PATH = "/Features/App/ServiceV1.asmx";
	public static final String AVATAR_PATH = "/Avatars/";
	public static final String SESSION_COOKIE = "ASP.NET_SessionId";

	static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/** The elements of a FamilyMember, in the order they are given out. */
	static final String[] MEMBER_FIELDS = {"FamilyMemberID", "VirtualDeviceID", "Name", "Nickname", "BirthDate",
			"EMail", "CellPhone", "Avatar", "Weight", "WeightGoal", "Height", "Gender", "State", "UseMetric"};

	static final Pattern BIRTH_DATE = Pattern.compile(
			"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?Z?");
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static final Pattern AVATAR = Pattern.compile(Pattern.quote(AVATAR_PATH) + "(\\d+)\\.png");

	private final String userId;
	private final String password;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** FamilyMemberID -> member fields; guarded by itself. */
	private final Map<String, Map<String, String>> members = new LinkedHashMap<String, Map<String, String>>();
	private int nextMemberId = 10001;
	private int nextDeviceId = 450001;
	private final List<Map<String, String>> bloodOxygenLog = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> heartRateLog = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final byte[] avatarPng;
	private HttpServer server;

	/** The one account this service accepts. */
	public StubWebService(String userId, String password) {
		this.userId = userId;
		this.password = password;
		this.avatarPng = makePng(0x3F7FBF);
	}

	/** Binds host:port (0 = any free port), starts serving and returns the bound port. */
	public synchronized int start(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		HttpHandler soap = this::handleSoap;
		server.createContext(ACCOUNT_PATH, soap);
		server.createContext(FEATURES_PATH, soap);
		server.createContext(AVATAR_PATH, this::handleAvatar);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Args: port userId password. Listens on 127.0.0.1 until killed. */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: StubWebService <port> <userId> <password>");
			System.exit(2);
		}
		int port = new StubWebService(args[1], args[2]).start("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("StubWebService listening on http://127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	/** Adds a member from request-style fields (Name, Nickname, Gender, Birthdate, EMail, CellPhone,
	 * Height, Weight, WeightGoal) and returns its new FamilyMemberID; IllegalArgumentException on bad fields. */
	public String addMember(Map<String, String> fields) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String f : MEMBER_FIELDS) {
			m.put(f, "");
		}
		m.put("Weight", "0.00");
		m.put("WeightGoal", "0.00");
		m.put("Height", "0");
		m.put("State", "Active");
		m.put("UseMetric", "false");
		applyFields(m, fields);
		synchronized (members) {
			String id = String.valueOf(nextMemberId++);
			m.put("FamilyMemberID", id);
			m.put("VirtualDeviceID", String.valueOf(nextDeviceId++));
			m.put("Avatar", AVATAR_PATH + id + ".png");
			members.put(id, m);
			return id;
		}
	}

	/** Copies of the members, in the order they were added. */
	public List<Map<String, String>> getMembers() {
		synchronized (members) {
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			for (Map<String, String> m : members.values()) {
				result.add(new LinkedHashMap<String, String>(m));
			}
			return result;
		}
	}

	/** What LogBloodOxygen received, one map of parameters per call. */
	public List<Map<String, String>> getBloodOxygenLog() {
		return bloodOxygenLog;
	}

	/** What LogHeartRate2 received, one map of parameters per call. */
	public List<Map<String, String>> getHeartRateLog() {
		return heartRateLog;
	}

	/** Checks the request-style fields present in `fields` and writes them into member m. */
	private static void applyFields(Map<String, String> m, Map<String, String> fields) {
		Map<String, String> checked = new LinkedHashMap<String, String>();
		String name = fields.get("Name");
		if (name != null || m.get("Name").isEmpty()) {
			if (name == null || name.trim().isEmpty()) {
				throw new IllegalArgumentException("Name is required.");
			}
			checked.put("Name", name.trim());
		}
		for (String f : new String[] {"Nickname", "EMail", "CellPhone"}) {
			if (fields.containsKey(f)) {
				checked.put(f, value(fields, f));
			}
		}
		if (fields.containsKey("Gender")) {
			String g = value(fields, "Gender");
			if (!g.isEmpty() && !g.equals("Male") && !g.equals("Female")) {
				throw new IllegalArgumentException("Gender must be Male, Female or empty: " + g);
			}
			checked.put("Gender", g);
		}
		String birth = fields.get("Birthdate");
		if (birth != null) {
			checked.put("BirthDate", birthDate(birth.trim()));
		}
		for (String f : new String[] {"Weight", "WeightGoal"}) {
			if (fields.containsKey(f)) {
				checked.put(f, String.format(Locale.ROOT, "%.2f", number(f, value(fields, f))));
			}
		}
		if (fields.containsKey("Height")) {
			String h = value(fields, "Height");
			number("Height", h);
			checked.put("Height", h.isEmpty() ? "0" : h);
		}
		m.putAll(checked);
	}

	private static String value(Map<String, String> fields, String key) {
		String v = fields.get(key);
		return v == null ? "" : v.trim();
	}

	private static double number(String field, String s) {
		try {
			return s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(field + " is not a number: " + s);
		}
	}

	/** "1985-3-7T00:00:00" (or already "1985-03-07T00:00:00Z") -> "1985-03-07T00:00:00Z"; "" stays "". */
	static String birthDate(String s) {
		if (s.isEmpty()) {
			return "";
		}
		Matcher mt = BIRTH_DATE.matcher(s);
		try {
			if (mt.matches()) {
				LocalDateTime t = LocalDateTime.of(Integer.parseInt(mt.group(1)), Integer.parseInt(mt.group(2)),
						Integer.parseInt(mt.group(3)), mt.group(4) == null ? 0 : Integer.parseInt(mt.group(4)),
						mt.group(5) == null ? 0 : Integer.parseInt(mt.group(5)), mt.group(6) == null ? 0 : Integer.parseInt(mt.group(6)));
				return t.format(DATE_TIME);
			}
		} catch (java.time.DateTimeException e) {
			// falls through
		}
		throw new IllegalArgumentException("Birthdate is not a date: " + s);
	}

	// ---- SOAP ----

	private void handleSoap(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain; charset=utf-8", "SOAP requests are POSTed.".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Element call;
			try (InputStream in = ex.getRequestBody()) {
				call = requestElement(in);
			} catch (Exception e) {
				fault(ex, "soap:Client", "Unreadable SOAP request: " + e.getMessage());
				return;
			}
			String method = call.getLocalName();
			String ns = call.getNamespaceURI();
			Map<String, String> p = new LinkedHashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					p.put(n.getLocalName(), n.getTextContent());
				}
			}

			if ("Login".equals(method)) {
				if (userId.equals(p.get("UserID")) && password.equals(p.get("Password"))) {
					String sid = newSessionId();
					sessions.add(sid);
					ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; path=/; HttpOnly");
					String now = LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
					respond(ex, method, ns, "<Success/><Server><Name>StubWebService</Name><Version>1.0</Version><CurrentTime>"
							+ now + "</CurrentTime></Server>");
				} else {
					respond(ex, method, ns, error("Invalid user ID or password."));
				}
				return;
			}
			if (!hasSession(ex)) {
				fault(ex, "soap:Client", "Not logged in: no live session cookie.");
				return;
			}
			switch (method) {
				case "GetFamilyMembers": {
					StringBuilder sb = new StringBuilder();
					for (Map<String, String> m : getMembers()) {
						sb.append(memberXml(m));
					}
					respond(ex, method, ns, sb.length() == 0 ? "<FamilyMembers/>" : "<FamilyMembers>" + sb + "</FamilyMembers>");
					break;
				}
				case "AddFamilyMember": {
					String id;
					try {
						id = addMember(p);
					} catch (IllegalArgumentException e) {
						respond(ex, method, ns, error(e.getMessage()));
						break;
					}
					respond(ex, method, ns, "<Success/><FamilyMembers>" + memberXml(member(id)) + "</FamilyMembers>");
					break;
				}
				case "SetFamilyMemberInfo": {
					String id = value(p, "FamilyMemberID");
					String err = null;
					synchronized (members) {
						Map<String, String> m = members.get(id);
						if (m == null) {
							err = "No family member with FamilyMemberID " + id + ".";
						} else {
							try {
								applyFields(m, p);
							} catch (IllegalArgumentException e) {
								err = e.getMessage();
							}
						}
					}
					respond(ex, method, ns, err == null ? "<Success/>" : error(err));
					break;
				}
				case "DeleteFamilyMember": {
					String id = value(p, "FamilyMemberID");
					boolean removed;
					synchronized (members) {
						removed = members.remove(id) != null;
					}
					respond(ex, method, ns, removed ? "<Success/>" : error("No family member with FamilyMemberID " + id + "."));
					break;
				}
				case "LogBloodOxygen":
					bloodOxygenLog.add(p);
					System.out.println("StubWebService LogBloodOxygen " + p);
					respond(ex, method, ns, null);
					break;
				case "LogHeartRate2":
					heartRateLog.add(p);
					System.out.println("StubWebService LogHeartRate2 " + p);
					respond(ex, method, ns, null);
					break;
				default:
					fault(ex, "soap:Client", "Unknown method: " + method);
			}
		} finally {
			ex.close();
		}
	}

	private Map<String, String> member(String id) {
		synchronized (members) {
			return new LinkedHashMap<String, String>(members.get(id));
		}
	}

	/** The first element of the request's soap:Body. */
	private static Element requestElement(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
		for (Node b = env.getFirstChild(); b != null; b = b.getNextSibling()) {
			if (b.getNodeType() == Node.ELEMENT_NODE && ENV_NS.equals(b.getNamespaceURI()) && "Body".equals(b.getLocalName())) {
				for (Node n = b.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						return (Element) n;
					}
				}
			}
		}
		throw new IOException("no element in soap:Body");
	}

	/** True when a Cookie header carries a live session id. */
	private boolean hasSession(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String pair : header.split(";")) {
					String[] nv = pair.trim().split("=", 2);
					if (nv.length == 2 && SESSION_COOKIE.equals(nv[0].trim()) && sessions.contains(nv[1].trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private String newSessionId() {
		String chars = "abcdefghijklmnopqrstuvwxyz012345";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static String memberXml(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("<FamilyMember>");
		for (String f : MEMBER_FIELDS) {
			sb.append('<').append(f).append('>').append(escape(m.get(f))).append("</").append(f).append('>');
		}
		return sb.append("</FamilyMember>").toString();
	}

	private static String error(String message) {
		return "<Error><Message>" + escape(message) + "</Message></Error>";
	}

	/** Answers <methodResponse xmlns=ns><methodResult>inner</methodResult>; a null inner gives a nil result. */
	private static void respond(HttpExchange ex, String method, String ns, String inner) throws IOException {
		String result = method + "Result";
		String body = "<" + method + "Response" + (ns == null ? "" : " xmlns=\"" + escape(ns) + "\"") + ">"
				+ (inner == null ? "<" + result + " xsi:nil=\"true\"/>" : "<" + result + ">" + inner + "</" + result + ">")
				+ "</" + method + "Response>";
		send(ex, 200, "text/xml; charset=utf-8", envelope(body));
	}

	private static void fault(HttpExchange ex, String code, String message) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
				+ escape(message) + "</faultstring></soap:Fault>"));
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV_NS + "\" xmlns:xsi=\""
				+ XSI_NS + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- avatars ----

	private void handleAvatar(HttpExchange ex) throws IOException {
		try {
			Matcher m = AVATAR.matcher(ex.getRequestURI().getPath());
			boolean known;
			synchronized (members) {
				known = m.matches() && members.containsKey(m.group(1));
			}
			if (!"GET".equals(ex.getRequestMethod()) || !known) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "image/png", avatarPng);
			}
		} finally {
			ex.close();
		}
	}

	private static byte[] makePng(int rgb) {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bos);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}
}
