/*
 * Accepts requests on the /ixl and /replicator paths, works out a command name, and dispatches it
 * to a method of one CommandHandler created with the servlet. PATCH and POST are sent through
 * service into doGet, so they follow the same path as GET. The name comes from the cmd parameter,
 * or from the path info under /ixl/cmd. Unknown names get a JSON error body, while handler
 * exceptions are only logged.
 */
package pelteno;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "s", urlPatterns = { "/ixl", "/ixl/*", "/ixl/cmd/*", "/replicator/*" })
public class CommandServlet extends HttpServlet {
	static final long serialVersionUID = 1;

	// One handler instance serves every request that reaches this servlet.
	CommandHandler commandHandler;

	public CommandServlet() {
		super();
		commandHandler = new CommandHandler();
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) {
		try {
			if (req.getMethod().equalsIgnoreCase("PATCH")) {
				doGet(req, res);
			} else if (req.getMethod().equalsIgnoreCase("POST")) {
				doGet(req, res);
			} else {
				super.service(req, res);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
		// Without a cmd parameter the request falls back to "main", which forwards to the index
		// page.
		String cmdname = req.getParameter("cmd");
		if (cmdname == null)
			cmdname = "main";

		String path = req.getServletPath();
		String info = req.getPathInfo();
		// For /ixl/cmd/st the servlet path is /ixl/cmd and the path info is /st; dropping the
		// slash gives "st", which overrides any cmd parameter.
		if (path != null && path.equals("/ixl/cmd") && info != null)
			cmdname = info.substring(1);

		try {
			if (cmdname != null) {
				switch (cmdname) {
				case "main":
					forwardTo(req, res, "/index.html");
					break;
				case "st":
					commandHandler.handleSt(req, res);
					break;
				case "sk":
					commandHandler.handleSk(req, res);
					break;
				case "tl":
					commandHandler.handleTl(req, res);
					break;
				case "td":
					commandHandler.handleTd(req, res);
					break;
				case "tdp":
					commandHandler.handleTdp(req, res);
					break;

				case "rl":
					commandHandler.handleRl(req, res);
					break;
				case "rsl":
					commandHandler.handleRsl(req, res);
					break;
				case "rd":
					commandHandler.handleRd(req, res);
					break;
				case "cf":
					commandHandler.handleCf(req, res);
					break;
				case "cfp":
					commandHandler.handleCfp(req, res);
					break;
				case "cfm":
					commandHandler.handleCfm(req, res);
					break;
				case "cfmp":
					commandHandler.handleCfmp(req, res);
					break;

				case "htl":
					commandHandler.handleHtl(req, res);
					break;
				case "htd":
					commandHandler.handleHtd(req, res);
					break;

				case "kl":
					commandHandler.handleKl(req, res);
					break;
				case "klt":
					commandHandler.handleKlt(req, res);
					break;
				case "kc":
					commandHandler.handleKc(req, res);
					break;
				case "tsy":
					commandHandler.handleTsy(req, res);
					break;
				case "tqc":
					commandHandler.handleTqc(req, res);
					break;

				case "tcn":
					commandHandler.handleTcn(req, res);
					break;
				case "tsl":
					commandHandler.handleTsl(req, res);
					break;
				case "tgqc":
					commandHandler.handleTgqc(req, res);
					break;
				case "tgfc":
					commandHandler.handleTgfc(req, res);
					break;
				case "tgsy":
					commandHandler.handleTgsy(req, res);
					break;
				case "tgfs":
					commandHandler.handleTgfs(req, res);
					break;
				case "tgk":
					commandHandler.handleTgk(req, res);
					break;
				case "tgst":
					commandHandler.handleTgst(req, res);
					break;
				case "croom":
					commandHandler.handleCroom(req, res);
					break;

				default:
					writeError(req, res, "Unknown command " + cmdname);
					Log.log(0, "Error(CSV096): Unknown command " + cmdname);
					break;
				}
			}
		} catch (Exception e) {
			// The failure is logged but not rethrown, so the client receives only what the handler
			// wrote before it failed.
			Log.log(0, "Error(CSV055): Error executing " + cmdname + " " + e);
			e.printStackTrace();
		}
	}

	// The page URI is resolved against the web application root; checked exceptions escape
	// unchecked.
	protected void forwardTo(HttpServletRequest req, HttpServletResponse res, String pageURI) {
		try {
			ServletContext sctx = getServletContext();
			RequestDispatcher rd = sctx.getRequestDispatcher(pageURI);
			rd.forward(req, res);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void writeError(HttpServletRequest req, HttpServletResponse res, String errMsg) {
		try {
			// Escape the message so request input cannot break out of the JSON string
			String safeMsg = errMsg == null ? null
					: errMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
							.replace("\n", "\\n").replace("\r", "\\r");
			// A null message prints as the text null inside the JSON string.
			res.getWriter().print("{\"success\":false,\"message\":\"" + safeMsg + "\"}");
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
