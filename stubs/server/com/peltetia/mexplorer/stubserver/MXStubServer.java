/*
 * Runs a small loopback HTTP server that answers login, project, session, screen and audio
 * requests with JSON. Each exchange goes to handle, which runs route under the instance lock.
 * Route first serves admin paths, then applies the injected failure rules, then the two login
 * forms, and only then demands a known token before the API paths. Every handler returns plain
 * maps and lists that write turns into JSON. The data file properties, tokens, sessions, the
 * screen index, failure rules, the id counter and the per-request status are shared state, so
 * every read or change happens under that lock.
 */
package com.peltetia.mexplorer.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for the test-management server the SDK talks to (one server plays the login host and the
 * session host). JDK only. Users, projects, permissions, planned sessions, note and time types come
 * from the data file (data.properties beside this source tree); sessions, screens, images, audio,
 * statuses and order live in memory. Every body is JSON, every id a JSON string, success is 200/201
 * with a body (never 204), errors are {"message":"..."}. REST contract (paths are ours):
 *   POST /api/auth/login   form username,password,tester_name -> {"token","username"}; 401 bad, 402 over licence
 *   POST /api/auth/sso     form sso_token -> {"token","username"}; 401, 402
 *   Everything below needs "Authorization: <token>", else 401.
 *   GET  /api/explorer/host                  -> {"host":"http://<Host header>"}
 *   GET  /api/projects                       -> {"projects":[{"id","name"}]} (those with a permission entry)
 *   GET  /api/projects/permissions?ids=12,40 -> {"permission":[{"project_id","session":{"can_view","can_edit"}}]}
 *   GET  /api/projects/{pid}/settings        -> {"project_id","note_types":[{"id","name","color":"#RRGGBB"}],"time_types":[..]}; 403, 404
 *   GET  /api/projects/{pid}/planned-sessions -> {"sessions":[{"id","title","description","planned_duration"}]}; 403, 404
 *   POST /api/sessions        {client_id,project_id,title,description,planned_duration,tester} -> 201 {"id","status"}
 *                             (a known client_id gives 200 and the same record); 403 no edit right, 404
 *   PUT  /api/sessions/{sid}  {title,description,planned_duration,duration,planned,time_line:[{time_type_id,duration}]} -> {"id","status"}
 *   PUT  /api/sessions/{sid}/status {"status":"running|completed|deleted"} -> {"id","status"}; 400, 409 leaving completed/deleted
 *   GET  /api/sessions/{sid}/status -> {"status":"planned|running|completed|deleted"}
 *   POST /api/sessions/{sid}/screens {client_id,name,order,image(base64),image_type,annotations:{actions,shapes}} -> 201 {"id"}
 *                             (a known client_id gives 200 and the same id); 409 when the session is not running
 *   PUT  /api/screens/{scid}  same fields, all optional -> {"id"}; 409
 *   PUT  /api/sessions/{sid}/screens/order {"screens":[{"id","order"}]} -> {"updated":n}
 *   DELETE /api/screens/{scid} -> {"id","deleted":true}; 409
 *   POST /api/screens/{scid}/audio?annotation_id=a  raw bytes -> 201 {"id","annotation_id","size"}; 400 empty
 *   Unknown ids 404. Admin, no auth: POST /admin/fail?status=503&path=/api/auth/login[&method=POST][&message=..]
 *   makes requests whose path starts with path fail until DELETE /admin/fail; GET /admin/state lists the
 *   sessions with their screens in order; POST /admin/reset reloads the data file and drops all state.
 * Run: java -cp <classes> com.peltetia.mexplorer.stubserver.MXStubServer [port, default 8089, 0 = free] [data file]
 */
public class MXStubServer implements HttpHandler {

	/**
	 * Sessions loaded from planned.* keys start with status planned and no tester. Those created
	 * by POST start running. route and fill change the public fields in place.
	 */
	public static class Session {
		public String id, clientId, projectId, title, description, plannedDuration, tester, status;
		public boolean planned;
		public long duration;
		public Object timeLine = new ArrayList<Object>();
		public final List<Screen> screens = new ArrayList<Screen>();

		/**
		 * Sorts a copy, so the screens list keeps upload order. List.sort is stable, so screens
		 * with equal order values stay in upload order.
		 */
		public List<Screen> screensInOrder() {
			List<Screen> list = new ArrayList<Screen>(screens);
			list.sort(Comparator.comparingInt(s -> s.order));
			return list;
		}

		/**
		 * Used by /admin/state. The image is reported only as its byte count, or 0 when none was
		 * sent.
		 */
		Map<String, Object> toMap() {
			List<Object> list = new ArrayList<Object>();
			for (Screen s : screensInOrder()) {
				list.add(obj("id", s.id, "client_id", s.clientId, "name", s.name, "order", s.order, "image_type", s.imageType,
						"image_size", s.image == null ? 0 : s.image.length, "annotations", s.annotations, "audios", s.audios));
			}
			return obj("id", id, "client_id", clientId, "project_id", projectId, "title", title, "description", description,
					"planned_duration", plannedDuration, "duration", duration, "tester", tester, "status", status,
					"planned", planned, "time_line", timeLine, "screens", list);
		}
	}

	/**
	 * sessionId is how screen() and DELETE find the owning session. audios is keyed by annotation
	 * id.
	 */
	public static class Screen {
		public String id, clientId, sessionId, name, imageType;
		public int order;
		public byte[] image;
		public Object annotations;
		public final Map<String, Object> audios = new LinkedHashMap<String, Object>();
	}

	/**
	 * Thrown from anywhere in route or the JSON parser. handle turns it into its status and a
	 * {"message"} body.
	 */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer _server;
	private final Path _data;
	private final Properties _props = new Properties();
	/**
	 * Maps each issued token to its user name. Tokens are never removed except by reset, so an
	 * older token stays valid after a new login.
	 */
	private final Map<String, String> _tokens = new HashMap<String, String>();
	/**
	 * Insertion order makes listings show planned sessions in sorted key order first, then created
	 * sessions in creation order.
	 */
	private final Map<String, Session> _sessions = new LinkedHashMap<String, Session>();
	/**
	 * Global index by screen id. It must be kept in step with each Session.screens list; POST adds
	 * to both and DELETE removes from both.
	 */
	private final Map<String, Screen> _screens = new HashMap<String, Screen>();
	/**
	 * Each rule is {method or null, path prefix, status as text, message or null}. Rules are
	 * checked in the order added, and the first match wins.
	 */
	private final List<String[]> _fails = new ArrayList<String[]>();
	/**
	 * One counter serves sessions, screens and audio. It is pre-incremented, so the first id
	 * issued is 601. reset leaves it alone, so ids keep growing across resets.
	 */
	private int _nextId = 600;
	/**
	 * Set to 200 before each route call and raised to 201 by creating handlers. It is only
	 * meaningful inside handle's synchronized block.
	 */
	private int _status;

	private MXStubServer(int port, Path data) throws IOException {
		_data = data;
		// Loads the data file before any socket is bound. An unreadable file therefore throws
		// IOException and no server starts.
		reset();
		// Binds to loopback only. Port 0 asks for a free port, which port() then reports. Backlog
		// 0 means the system default.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A single root context sends every path to handle, and route does all dispatching.
		_server.createContext("/", this);
		_server.start();
	}

	public static MXStubServer start(int port, Path data) throws IOException {
		return new MXStubServer(port, data);
	}

	public void stop() {
		_server.stop(0);
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/**
	 * The list is a copy, but the Session objects in it are the live ones that later requests keep
	 * changing.
	 */
	public synchronized List<Session> sessions() {
		return new ArrayList<Session>(_sessions.values());
	}

	public synchronized Session session(String id) {
		return _sessions.get(id);
	}

	/** Requests whose path starts with pathPrefix (and method, when not null) get status until clearFails. */
	public synchronized void fail(String method, String pathPrefix, int status, String message) {
		_fails.add(new String[] {method, pathPrefix, String.valueOf(status), message});
	}

	public synchronized void clearFails() {
		_fails.clear();
	}

	/**
	 * Also called by the constructor. It clears tokens, sessions, screens and failure rules, then
	 * rebuilds only the planned sessions.
	 */
	public synchronized void reset() throws IOException {
		_props.clear();
		try (Reader reader = Files.newBufferedReader(_data, StandardCharsets.UTF_8)) {
			_props.load(reader);
		}
		_tokens.clear();
		_sessions.clear();
		_screens.clear();
		_fails.clear();
		// Each value must be projectId|title|description|plannedDuration. split drops trailing
		// empty fields, so "12|Title|Desc|" yields three parts and v[3] throws.
		for (String id : keys("planned.")) {
			String[] v = _props.getProperty("planned." + id).split("\\|");
			Session s = new Session();
			s.id = id;
			s.projectId = v[0];
			s.title = v[1];
			s.description = v[2];
			s.plannedDuration = v[3];
			s.status = "planned";
			s.planned = true;
			_sessions.put(s.id, s);
		}
	}

	public static void main(String[] args) throws IOException {
		// The first argument is the port and the second the data file path, which by default is
		// relative to the working directory.
		MXStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				Paths.get(args.length > 1 ? args[1] : "stubs/server/data.properties"));
		// Prints the bound port, which is the only way to learn it when 0 was given.
		System.out.println(server.port());
	}

	/**
	 * Reads the request, routes it and writes exactly one JSON response. A Fail keeps its status.
	 * Any other runtime error (a wrong JSON type cast, a missing number, a bad index) becomes 400
	 * with the exception text.
	 */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		Object body;
		int status;
		try {
			// The whole route, including reading the request body, runs under the lock. Requests
			// are therefore serialized and _status cannot be overwritten by another request.
			synchronized (this) {
				_status = 200;
				body = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), ex);
				status = _status;
			}
		} catch (Fail f) {
			status = f.status;
			body = obj("message", f.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			body = obj("message", "Bad request: " + e);
		}
		// The body is fully encoded first, so sendResponseHeaders gets the exact content length.
		byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Admin paths skip both failure rules and authentication. Failure rules are checked before
	 * login, so a rule can make login itself fail. Each [^/]+ pattern matches one path segment, so
	 * /api/sessions/7 and /api/sessions/7/status never match each other's branch.
	 */
	private Object route(String method, String path, Map<String, String> q, HttpExchange ex) throws IOException {
		String[] m;
		if (path.startsWith("/admin/")) {
			if (path.equals("/admin/fail") && method.equals("POST")) {
				// A missing status parameter makes parseInt throw, and the request gets 400.
				fail(q.get("method"), q.get("path"), Integer.parseInt(q.get("status")), q.get("message"));
				return obj("rules", _fails.size());
			} else if (path.equals("/admin/fail") && method.equals("DELETE")) {
				clearFails();
				return obj("rules", 0);
			} else if (path.equals("/admin/state")) {
				List<Object> list = new ArrayList<Object>();
				for (Session s : _sessions.values()) {
					list.add(s.toMap());
				}
				return obj("sessions", list);
			} else if (path.equals("/admin/reset") && method.equals("POST")) {
				reset();
				return obj("reset", true);
			}
			throw new Fail(404, "Unknown admin path.");
		}
		for (String[] rule : _fails) {
			// A null method matches every method, and the method check ignores case. The path
			// match is by prefix, so a rule on /api/sessions also hits /api/sessions/7/screens.
			if ((rule[0] == null || rule[0].equalsIgnoreCase(method)) && path.startsWith(rule[1])) {
				int status = Integer.parseInt(rule[2]);
				// With no message given, 503 gets "Service unavailable." and any other status
				// "Internal server error.".
				throw new Fail(status, rule[3] != null ? rule[3] : status == 503 ? "Service unavailable." : "Internal server error.");
			}
		}
		if (path.equals("/api/auth/login") && method.equals("POST")) {
			// The form body is decoded with the same parser as a URL query. user[0] is compared as
			// the password.
			Map<String, String> form = query(new String(read(ex), StandardCharsets.UTF_8));
			String[] user = user(form.get("username"));
			if (user == null || !user[0].equals(form.get("password"))) {
				throw new Fail(401, "Invalid username or password.");
			}
			return login(form.get("username"), user);
		} else if (path.equals("/api/auth/sso") && method.equals("POST")) {
			String token = query(new String(read(ex), StandardCharsets.UTF_8)).get("sso_token");
			// Users are tried in sorted name order, and the first whose SSO field equals the token
			// logs in. A missing sso_token is null, matches no user and gives 401.
			for (String name : keys("user.")) {
				if (user(name)[1].equals(token)) {
					return login(name, user(name));
				}
			}
			throw new Fail(401, "Invalid SSO token.");
		}
		// The raw Authorization header value is the token itself. A missing header looks up null,
		// finds no user and gives 401.
		String username = _tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
		if (username == null) {
			throw new Fail(401, "Invalid or expired token.");
		}
		if (path.equals("/api/explorer/host") && method.equals("GET")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			return obj("host", "http://" + (host != null ? host : "127.0.0.1:" + port()));
		} else if (path.equals("/api/projects") && method.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (String id : keys("project.")) {
				// A project is listed whenever any perm entry exists for the user, even
				// "false,false".
				if (_props.containsKey("perm." + username + "." + id)) {
					list.add(obj("id", id, "name", _props.getProperty("project." + id)));
				}
			}
			return obj("projects", list);
		} else if (path.equals("/api/projects/permissions") && method.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			// Without ids the split yields one empty id, which matches no project, so the list is
			// empty. Unknown ids are skipped, not reported.
			for (String id : q.getOrDefault("ids", "").split(",")) {
				if (_props.containsKey("project." + id)) {
					boolean[] p = permission(username, id);
					list.add(obj("project_id", id, "session", obj("can_view", p[0], "can_edit", p[1])));
				}
			}
			return obj("permission", list);
		} else if ((m = match("/api/projects/([^/]+)/settings", path)) != null && method.equals("GET")) {
			// Reading settings needs only can_view. An unknown project gives 404, and no view
			// right gives 403.
			project(username, m[0], false);
			return obj("project_id", m[0], "note_types", types("notes." + m[0]), "time_types", types("times." + m[0]));
		} else if ((m = match("/api/projects/([^/]+)/planned-sessions", path)) != null && method.equals("GET")) {
			project(username, m[0], false);
			List<Object> list = new ArrayList<Object>();
			for (Session s : _sessions.values()) {
				// Only sessions still in planned status are listed, so one drops out once a status
				// PUT starts it.
				if (s.projectId.equals(m[0]) && s.status.equals("planned")) {
					list.add(obj("id", s.id, "title", s.title, "description", s.description, "planned_duration", s.plannedDuration));
				}
			}
			return obj("sessions", list);
		} else if (path.equals("/api/sessions") && method.equals("POST")) {
			Map<String, Object> b = body(ex);
			// Replays are matched on client_id across all sessions before any permission check. A
			// match returns 200 with the stored id and status. A request without client_id never
			// matches and always creates a session.
			for (Session s : _sessions.values()) {
				if (s.clientId != null && s.clientId.equals(b.get("client_id"))) {
					return obj("id", s.id, "status", s.status);
				}
			}
			project(username, str(b.get("project_id")), true);
			Session s = new Session();
			s.id = String.valueOf(++_nextId);
			s.clientId = str(b.get("client_id"));
			s.projectId = str(b.get("project_id"));
			s.title = str(b.get("title"));
			s.description = str(b.get("description"));
			s.plannedDuration = str(b.get("planned_duration"));
			// A tester key present with a null value stores null rather than the caller's name.
			s.tester = b.containsKey("tester") ? str(b.get("tester")) : username;
			s.status = "running";
			_sessions.put(s.id, s);
			_status = 201;
			return obj("id", s.id, "status", s.status);
		} else if ((m = match("/api/sessions/([^/]+)", path)) != null && method.equals("PUT")) {
			// Works in any status, completed and deleted included. Only keys present in the body
			// change. duration must be a JSON number, or the cast fails with 400. Only JSON true
			// sets planned.
			Session s = session(m[0], false);
			Map<String, Object> b = body(ex);
			s.title = b.containsKey("title") ? str(b.get("title")) : s.title;
			s.description = b.containsKey("description") ? str(b.get("description")) : s.description;
			s.plannedDuration = b.containsKey("planned_duration") ? str(b.get("planned_duration")) : s.plannedDuration;
			s.duration = b.containsKey("duration") ? ((Number) b.get("duration")).longValue() : s.duration;
			s.planned = b.containsKey("planned") ? Boolean.TRUE.equals(b.get("planned")) : s.planned;
			s.timeLine = b.containsKey("time_line") ? b.get("time_line") : s.timeLine;
			s.tester = b.containsKey("tester") ? str(b.get("tester")) : s.tester;
			return obj("id", s.id, "status", s.status);
		} else if ((m = match("/api/sessions/([^/]+)/status", path)) != null && method.equals("PUT")) {
			Session s = session(m[0], false);
			String status = str(body(ex).get("status"));
			// planned cannot be set again here. A planned session can move straight to running,
			// completed or deleted.
			if (!"running".equals(status) && !"completed".equals(status) && !"deleted".equals(status)) {
				throw new Fail(400, "Unknown session status: " + status);
			}
			// From completed or deleted, only setting the same status again succeeds. For example,
			// completed to deleted gives 409, while completed to completed returns 200.
			if ((s.status.equals("completed") || s.status.equals("deleted")) && !s.status.equals(status)) {
				throw new Fail(409, "The session is already " + s.status + ".");
			}
			s.status = status;
			// Fills the tester of planned sessions, which the data file leaves null, with the
			// first user to change their status.
			s.tester = s.tester == null ? username : s.tester;
			return obj("id", s.id, "status", s.status);
		} else if ((m = match("/api/sessions/([^/]+)/status", path)) != null && method.equals("GET")) {
			return obj("status", session(m[0], false).status);
		} else if ((m = match("/api/sessions/([^/]+)/screens", path)) != null && method.equals("POST")) {
			// Needs a running session (409 otherwise). A repeated client_id is looked up only
			// within this session, and that screen is updated in place and returned with 200.
			Session s = session(m[0], true);
			Map<String, Object> b = body(ex);
			for (Screen screen : s.screens) {
				if (screen.clientId != null && screen.clientId.equals(b.get("client_id"))) {
					return obj("id", fill(screen, b).id);
				}
			}
			Screen screen = new Screen();
			screen.id = String.valueOf(++_nextId);
			screen.clientId = str(b.get("client_id"));
			screen.sessionId = s.id;
			// fill runs before the screen is stored, so a bad base64 image fails with 400 and
			// leaves nothing behind, though one id is used up.
			s.screens.add(fill(screen, b));
			_screens.put(screen.id, screen);
			_status = 201;
			return obj("id", screen.id);
		} else if ((m = match("/api/sessions/([^/]+)/screens/order", path)) != null && method.equals("PUT")) {
			Session s = session(m[0], true);
			int updated = 0;
			// Entries whose id is unknown or belongs to another session are skipped and not
			// counted. A repeated id is counted each time, and its last order wins. A missing
			// screens list fails with 400.
			for (Object o : (List<?>) body(ex).get("screens")) {
				Screen screen = _screens.get(str(((Map<?, ?>) o).get("id")));
				if (screen != null && screen.sessionId.equals(s.id)) {
					screen.order = ((Number) ((Map<?, ?>) o).get("order")).intValue();
					updated++;
				}
			}
			return obj("updated", updated);
		} else if ((m = match("/api/screens/([^/]+)", path)) != null && method.equals("PUT")) {
			// screen() has already required the owning session to be running.
			return obj("id", fill(screen(m[0]), body(ex)).id);
		} else if ((m = match("/api/screens/([^/]+)", path)) != null && method.equals("DELETE")) {
			Screen screen = screen(m[0]);
			_screens.remove(screen.id);
			_sessions.get(screen.sessionId).screens.remove(screen);
			return obj("id", screen.id, "deleted", true);
		} else if ((m = match("/api/screens/([^/]+)/audio", path)) != null && method.equals("POST")) {
			Screen screen = screen(m[0]);
			byte[] audio = read(ex);
			if (audio.length == 0) {
				throw new Fail(400, "Empty audio upload.");
			}
			String id = String.valueOf(++_nextId);
			screen.audios.put(q.getOrDefault("annotation_id", id), obj("id", id, "size", audio.length,
					"file_name", ex.getRequestHeaders().getFirst("x-filename")));
			_status = 201;
			return obj("id", id, "annotation_id", q.get("annotation_id"), "size", audio.length);
		}
		throw new Fail(404, "Unknown path: " + method + " " + path);
	}

	private Object login(String name, String[] user) {
		// parseBoolean ignores case, so "TRUE" in the third field gives 402. Each login issues a
		// new token and keeps the older ones valid.
		if (Boolean.parseBoolean(user[2])) {
			throw new Fail(402, "The licence of " + name + " has expired.");
		}
		String token = "tok-" + UUID.randomUUID();
		_tokens.put(token, name);
		return obj("token", token, "username", name);
	}

	/** The sorted names after prefix of the data keys that start with it, e.g. the user names for "user.". */
	private List<String> keys(String prefix) {
		List<String> list = new ArrayList<String>();
		for (String key : new TreeSet<String>(_props.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				list.add(key.substring(prefix.length()));
			}
		}
		return list;
	}

	/** password, SSO token, over licence flag; null for an unknown user. */
	private String[] user(String name) {
		String value = _props.getProperty("user." + name);
		return value == null ? null : value.split("\\|");
	}

	private boolean[] permission(String username, String projectId) {
		// A missing entry means no rights. An entry such as "true, false" is trimmed before
		// parsing, but an entry with one value makes v[1] throw.
		String[] v = _props.getProperty("perm." + username + "." + projectId, "false,false").split(",");
		return new boolean[] {Boolean.parseBoolean(v[0].trim()), Boolean.parseBoolean(v[1].trim())};
	}

	private void project(String username, String projectId, boolean edit) {
		if (!_props.containsKey("project." + projectId)) {
			throw new Fail(404, "Unknown project " + projectId + ".");
		}
		boolean[] p = permission(username, projectId);
		// Editing requires both the view and the edit flag.
		if (!p[0] || (edit && !p[1])) {
			throw new Fail(403, "No permission on project " + projectId + ".");
		}
	}

	/**
	 * Parses "id:name:color" entries separated by commas. Entries without exactly three colon
	 * parts are skipped, e.g. "1:Bug:#FF0000,2:Idea" yields one type. A missing key gives an empty
	 * list. Only the id is trimmed.
	 */
	private List<Object> types(String key) {
		List<Object> list = new ArrayList<Object>();
		for (String type : _props.getProperty(key, "").split(",")) {
			String[] v = type.split(":");
			if (v.length == 3) {
				list.add(obj("id", v[0].trim(), "name", v[1], "color", v[2]));
			}
		}
		return list;
	}

	private Session session(String id, boolean running) {
		Session s = _sessions.get(id);
		if (s == null) {
			throw new Fail(404, "Unknown session " + id + ".");
		}
		// With running set, any other status gives 409 naming the current status.
		if (running && !s.status.equals("running")) {
			throw new Fail(409, "The session is " + s.status + ".");
		}
		return s;
	}

	private Screen screen(String id) {
		Screen screen = _screens.get(id);
		if (screen == null) {
			throw new Fail(404, "Unknown screen " + id + ".");
		}
		// Screens can be edited, deleted or given audio only while their session is running.
		session(screen.sessionId, true);
		return screen;
	}

	/**
	 * Only keys present in the body change, and a present key set to null clears its field. The
	 * exception is image, which is tested with != null, so "image":null keeps the old bytes. A
	 * fractional order such as 2.7 is cut to 2.
	 */
	private static Screen fill(Screen screen, Map<String, Object> b) {
		screen.name = b.containsKey("name") ? str(b.get("name")) : screen.name;
		screen.order = b.containsKey("order") ? ((Number) b.get("order")).intValue() : screen.order;
		screen.image = b.get("image") != null ? Base64.getDecoder().decode(str(b.get("image"))) : screen.image;
		screen.imageType = b.containsKey("image_type") ? str(b.get("image_type")) : screen.imageType;
		screen.annotations = b.containsKey("annotations") ? b.get("annotations") : screen.annotations;
		return screen;
	}

	/**
	 * Requires the whole path to match. Returns the capture groups in order, or null when the path
	 * does not match.
	 */
	private static String[] match(String regex, String path) {
		Matcher matcher = Pattern.compile(regex).matcher(path);
		if (!matcher.matches()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i + 1);
		}
		return groups;
	}

	private static byte[] read(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[8192];
		// Reads until end of stream, since read returns 0 only for an empty buffer.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange ex) throws IOException {
		// An empty body reaches the parser as "" and fails with "Incomplete JSON." (400).
		Object value = parse(new String(read(ex), StandardCharsets.UTF_8));
		if (!(value instanceof Map)) {
			throw new Fail(400, "A JSON object is expected.");
		}
		return (Map<String, Object>) value;
	}

	/**
	 * Used both for URL queries and form bodies. A pair without '=' maps to "", a later duplicate
	 * key overwrites an earlier one, and URLDecoder turns '+' into a space.
	 */
	private static Map<String, String> query(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String str(Object value) {
		// Whole doubles print without a fraction, e.g. 30.0 gives "30" while 2.5 stays "2.5".
		// Longs and booleans go through String.valueOf, and null stays null.
		if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Arguments alternate key, value. Insertion order is kept, so JSON fields come out in the
	 * order given.
	 */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	static String json(Object value) {
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(sep);
				write(out, String.valueOf(e.getKey()));
				out.append(':');
				write(out, e.getValue());
				sep = ",";
			}
			out.append(sep.equals("{") ? "{}" : "}");
		} else if (value instanceof Collection) {
			String sep = "[";
			for (Object o : (Collection<?>) value) {
				out.append(sep);
				write(out, o);
				sep = ",";
			}
			out.append(sep.equals("[") ? "[]" : "]");
		} else if (value instanceof String) {
			out.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else if (value instanceof Double) {
			out.append(str(value));
		} else {
			out.append(value);
		}
	}

	/** Parses JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
	static Object parse(String text) {
		int[] at = {0};
		Object value = value(text, at);
		if (skip(text, at) < text.length()) {
			throw new Fail(400, "Trailing characters in JSON.");
		}
		return value;
	}

	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
			at[0]++;
		}
		return at[0];
	}

	private static Object value(String s, int[] at) {
		if (skip(s, at) >= s.length()) {
			throw new Fail(400, "Incomplete JSON.");
		}
		char c = s.charAt(at[0]);
		// Reads a value and then consumes the next character, looping while it is a comma. The
		// last character consumed must be the matching bracket: "[1,2]" passes, "[1 2]" consumes
		// '2' and fails. A trailing comma, as in "[1,]", fails when ']' is read as a value. Object
		// keys are parsed as values and must turn out to be strings.
		if (c == '{' || c == '[') {
			boolean isMap = c == '{';
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			at[0]++;
			if (skip(s, at) < s.length() && s.charAt(at[0]) == (isMap ? '}' : ']')) {
				at[0]++;
				return isMap ? map : list;
			}
			do {
				if (isMap) {
					Object key = value(s, at);
					if (!(key instanceof String) || skip(s, at) >= s.length() || s.charAt(at[0]++) != ':') {
						throw new Fail(400, "Bad JSON object.");
					}
					map.put((String) key, value(s, at));
				} else {
					list.add(value(s, at));
				}
				if (skip(s, at) >= s.length()) {
					throw new Fail(400, "Incomplete JSON.");
				}
			} while (s.charAt(at[0]++) == ',');
			if (s.charAt(at[0] - 1) != (isMap ? '}' : ']')) {
				throw new Fail(400, "Bad JSON.");
			}
			return isMap ? map : list;
		} else if (c == '"') {
			StringBuilder out = new StringBuilder();
			for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
				char ch = s.charAt(at[0]);
				if (ch == '\\') {
					ch = s.charAt(++at[0]);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else {
						int i = "bfnrt".indexOf(ch);
						ch = i >= 0 ? "\b\f\n\r\t".charAt(i) : ch;
					}
				}
				out.append(ch);
			}
			at[0]++;
			return out.toString();
		}
		for (String word : new String[] {"true", "false", "null"}) {
			// Matches by prefix only, so "nullx" leaves x for the caller to reject.
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = at[0];
		// Only -?\d+ becomes a Long, so "1.0", "1e3" and "+1" become Doubles. An integer too large
		// for a long, or text like "--", throws NumberFormatException, which handle turns into
		// 400.
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
			at[0]++;
		}
		String number = s.substring(start, at[0]);
		if (number.isEmpty()) {
			throw new Fail(400, "Bad JSON value at " + start + ".");
		}
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
	}
}
