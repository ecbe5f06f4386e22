#!/usr/bin/env python3
"""Stand-in for the public search engines and web sites the program talks to.

Start:  python3 stubs/webserver.py [PORT]      (default 8642, listens on 127.0.0.1 only)

It serves a few small web sites (HTML pages about gardening, astronomy and baking that link
to each other, plus a PDF, a Word file, a text file and an image), a search page whose form
sends the query, and a results page that lists, as links with titles, the pages whose text
holds the query's terms. Results are worked out from the pages for each request: terms are
ANDed, "quoted phrases" stay together, OR joins alternatives, -term or NOT term excludes.

It also answers as an HTTP proxy (absolute URL in the request line), so a program whose
proxy is 127.0.0.1:PORT reaches the named hosts below (www.search-engine.example and the
sites) through it. Pages are found by path; the host only decides how links are written.

Other stand-ins add a delimited section at the end of this file that calls
route(prefix, handler); a handler gets a Request and returns (status, content_type, body)
or (status, content_type, body, {extra headers}).
"""
import email.utils
import html
import os
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEARCH_HOST = "www.search-engine.example"

# ---------------------------------------------------------------------------------------
# Dispatch: the longest matching path prefix picks the handler.
ROUTES = {}


def route(prefix, handler):
    ROUTES[prefix] = handler


class Request:
    """method, host, path (no query), query (dict of first values), body (bytes), headers,
    proxied (True when the request line held an absolute URL)."""

    def __init__(self, method, target, headers, body):
        self.method = method
        self.headers = headers
        self.body = body
        parts = urllib.parse.urlsplit(target)
        self.proxied = bool(parts.scheme)
        self.host = parts.netloc if parts.scheme else headers.get("Host", "127.0.0.1")
        self.path = parts.path or "/"
        self.query = {}
        raw = parts.query
        ctype = headers.get("Content-Type", "") or ""
        if method == "POST" and body and "multipart" not in ctype:
            raw = raw + "&" + body.decode("latin-1") if raw else body.decode("latin-1")
        for k, v in urllib.parse.parse_qsl(raw, keep_blank_values=True):
            self.query.setdefault(k, v)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def handle_any(self):
        n = int(self.headers.get("Content-Length") or self.headers.get("CONTENT_LENGTH") or 0)
        body = self.rfile.read(n) if n else b""
        req = Request(self.command, self.path, self.headers, body)
        best = None
        for prefix in ROUTES:
            if req.path.startswith(prefix) and (best is None or len(prefix) > len(best)):
                best = prefix
        try:
            answer = ROUTES[best](req) if best is not None else None
        except Exception as e:  # report, don't die
            answer = (500, "text/plain", "error: %s\n" % e)
        if answer is None:
            answer = (404, "text/html", "<html><head><title>Not found</title></head>"
                      "<body>No page at %s</body></html>" % html.escape(req.path))
        status, ctype, data = answer[0], answer[1], answer[2]
        extra = answer[3] if len(answer) > 3 else {}
        if isinstance(data, str):
            data = data.encode("utf-8")
            if ctype.startswith("text/") and "charset" not in ctype:
                ctype += "; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("webserver: %s %s\n" % (self.command, self.path))


# ---------------------------------------------------------------------------------------
# Web sites: path -> (host, title, body HTML). Links between pages are written as
# {path} and become absolute URLs on the page's own host.
SITES = {
    "www.garden-notes.example": "Garden Notes",
    "www.star-watch.example": "Star Watch",
    "www.bread-oven.example": "Bread Oven",
}

PAGES = {
    "/garden/index.html": ("www.garden-notes.example", "Garden Notes: growing things at home",
        "<p>Welcome to Garden Notes. Read about <a href='{/garden/roses.html}'>roses</a>, "
        "<a href='{/garden/tomatoes.html}'>tomatoes</a> and "
        "<a href='{/garden/compost.html}'>compost</a>.</p>"),
    "/garden/roses.html": ("www.garden-notes.example", "Pruning climbing roses",
        "<p>Climbing roses flower best when pruned in late winter. Cut the old canes back to a "
        "strong bud and feed the soil with compost in spring. Roses like sun and water at "
        "the roots.</p><p>See also <a href='{/garden/compost.html}'>making compost</a> and the "
        "<a href='{/garden/rose-guide.pdf}'>rose pruning guide (PDF)</a>.</p>"),
    "/garden/tomatoes.html": ("www.garden-notes.example", "Growing tomatoes in pots",
        "<p>Tomatoes grow well in pots on a sunny wall. Water them every day in summer and "
        "feed them with liquid seaweed once the first fruit sets. Pinch out the side shoots "
        "of cordon tomatoes.</p><p>Our <a href='{/garden/planting.txt}'>planting calendar</a> "
        "gives the dates; the <a href='{/garden/greenhouse.html}'>greenhouse page</a> tells "
        "how to start seedlings early.</p>"),
    "/garden/compost.html": ("www.garden-notes.example", "Making compost",
        "<p>A compost heap turns kitchen peelings and garden waste into rich soil. Mix green "
        "and brown material, keep it damp and turn it every few weeks.</p>"
        "<p>Photo: <a href='{/garden/heap.jpg}'>a finished heap</a>. Bakers can add old "
        "<a href='{/bread/sourdough.html}'>sourdough</a> crusts too.</p>"),
    "/garden/greenhouse.html": ("www.garden-notes.example", "A small greenhouse",
        "<p>A small greenhouse lets you sow seeds in early spring. Keep the vents open on warm "
        "days and water the seedlings from below. A pot of basil by the door keeps the air "
        "sweet.</p>"),
    "/stars/index.html": ("www.star-watch.example", "Star Watch: amateur astronomy",
        "<p>Star Watch is about looking at the night sky. Start with "
        "<a href='{/stars/telescopes.html}'>choosing a telescope</a>, then watch the "
        "<a href='{/stars/moon.html}'>moon</a> and the "
        "<a href='{/stars/comets.html}'>comets</a>.</p>"),
    "/stars/telescopes.html": ("www.star-watch.example", "Choosing a first telescope",
        "<p>A small refractor telescope is easy to carry and shows the craters of the moon "
        "and the rings of Saturn. A reflector telescope gathers more light for faint "
        "galaxies. Read the <a href='{/stars/telescope-manual.doc}'>telescope manual</a>.</p>"
        "<p>Next: <a href='{/stars/moon.html}'>the moon</a>.</p>"),
    "/stars/moon.html": ("www.star-watch.example", "Watching the moon",
        "<p>The moon shows the most detail near the terminator, where shadows are long. "
        "Binoculars are enough to see the large craters and the dark seas.</p>"
        "<p>Back to <a href='{/stars/index.html}'>Star Watch</a>.</p>"),
    "/stars/comets.html": ("www.star-watch.example", "Comets and meteor showers",
        "<p>A bright comet grows a tail of dust and gas as it nears the sun. Meteor showers "
        "happen when the earth passes through the dust a comet left behind. Find a dark sky "
        "far from town lights.</p><p>See <a href='{/stars/telescopes.html}'>telescopes</a>.</p>"),
    "/bread/index.html": ("www.bread-oven.example", "Bread Oven: baking at home",
        "<p>Recipes for <a href='{/bread/sourdough.html}'>sourdough bread</a> and "
        "<a href='{/bread/pastry.html}'>flaky pastry</a>.</p>"),
    "/bread/sourdough.html": ("www.bread-oven.example", "Baking sourdough bread",
        "<p>Sourdough bread rises with a starter of flour and water kept alive by wild yeast. "
        "Feed the starter the night before, mix the dough, let it rise slowly and bake it hot "
        "in a covered pot.</p><p>A herb loaf needs fresh herbs: see "
        "<a href='{/garden/greenhouse.html}'>growing herbs under glass</a> and "
        "<a href='{/bread/pastry.html}'>pastry</a>. Keep your starter healthy: "
        "<a href='{/bread/starter.html}'>starter care</a>.</p>"),
    # The next two pages ask search engines not to list them (NOINDEX): only links reach them.
    "/bread/starter.html": ("www.bread-oven.example", "Caring for a sourdough starter",
        "<p>A sourdough starter needs flour and water every day at room temperature, or once a "
        "week in the fridge. Pour off the grey liquid before feeding.</p><p>For a darker loaf "
        "try a <a href='{/bread/rye-starter.html}'>rye starter</a>.</p>"),
    "/bread/rye-starter.html": ("www.bread-oven.example", "A rye sourdough starter",
        "<p>Rye flour makes a lively sourdough starter with a sour smell. Feed it twice a day "
        "for a week before you bake with it.</p>"),
    "/bread/pastry.html": ("www.bread-oven.example", "Flaky pastry",
        "<p>Flaky pastry needs cold butter folded into the dough many times. Rest the pastry "
        "in a cool place between folds and bake it in a hot oven until golden.</p>"),
}

NOINDEX = {"/bread/starter.html", "/bread/rye-starter.html"}

# Files that are not HTML: path -> (host, content type, body)
FILES = {
    "/garden/rose-guide.pdf": ("www.garden-notes.example", "application/pdf",
        b"%PDF-1.1\n1 0 obj<</Type/Catalog>>endobj\n% Rose pruning guide: cut climbing roses "
        b"in late winter.\ntrailer<</Root 1 0 R>>\n%%EOF\n"),
    "/garden/planting.txt": ("www.garden-notes.example", "text/plain",
        "Planting calendar\nMarch: sow tomatoes under glass.\nMay: plant tomatoes out in pots."
        "\nOctober: prune roses lightly.\n"),
    "/stars/telescope-manual.doc": ("www.star-watch.example", "application/msword",
        b"\xd0\xcf\x11\xe0 Telescope manual: align the finder, cool the mirror, then observe."),
    # the smallest valid JPEG-like header is enough for a link target
    "/garden/heap.jpg": ("www.garden-notes.example", "image/jpeg",
        b"\xff\xd8\xff\xe0\x00\x10JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00\xff\xd9"),
}


def link_to(req, path):
    """Absolute URL of a page or file: on its own named host when proxied, else on this server."""
    entry = PAGES.get(path) or FILES.get(path)
    host = entry[0] if entry and req.proxied else req.host
    return "http://%s%s" % (host, path)


def render_page(req, path):
    host, title, body = PAGES[path]
    body = re.sub(r"'\{(/[^}]*)\}'", lambda m: '"%s"' % html.escape(link_to(req, m.group(1)), True), body)
    meta = "<meta name='robots' content='noindex'>" if path in NOINDEX else ""
    return ("<html><head><title>%s</title>%s</head><body><h1>%s</h1>%s"
            "<p><small>%s</small></p></body></html>" % (html.escape(title), meta, html.escape(title),
                                                         body, SITES.get(host, host)))


def page_text(path):
    """The words a visitor reads on a page: title and body without tags, lower case."""
    host, title, body = PAGES[path]
    text = re.sub(r"<[^>]*>", " ", re.sub(r"\{[^}]*\}", " ", body))
    return " ".join((title + " " + html.unescape(text)).lower().split())


def pages_handler(req):
    # the sites were last changed when this file was
    modified = {"Last-Modified": email.utils.formatdate(os.path.getmtime(__file__), usegmt=True)}
    if req.path in PAGES:
        return 200, "text/html", render_page(req, req.path), modified
    if req.path in FILES:
        return 200, FILES[req.path][1], FILES[req.path][2], modified
    if req.path == "/":
        if req.host.split(":")[0] in SITES:  # a site's home page
            prefix = PAGES and [p for p in PAGES if PAGES[p][0] == req.host.split(":")[0]]
            return 200, "text/html", render_page(req, sorted(prefix)[0].rsplit("/", 1)[0] + "/index.html")
        return search_form(req)
    return None


# ---------------------------------------------------------------------------------------
# Search engine
def parse_query(q):
    """Returns a list of groups; a page matches when every group matches. A group is
    (negated, [alternatives]); an alternative is a word or a phrase."""
    tokens = re.findall(r'(-?)"([^"]*)"|(\S+)', q)
    groups, pending_or, negate_next = [], False, False
    for minus, phrase, word in tokens:
        if word in ("AND", "&", "+", "&&"):
            continue
        if word in ("OR", "|", "||"):
            pending_or = True
            continue
        if word in ("NOT", "!"):
            negate_next = True
            continue
        neg = negate_next or bool(minus)
        if word:
            if word.startswith("-") and len(word) > 1:
                neg, word = True, word[1:]
            elif word.startswith("+"):
                word = word[1:]
            word = word.strip('()').strip('"')
        term = " ".join((phrase if phrase or not word else word).lower().split())
        negate_next = False
        if not term:
            continue
        if pending_or and groups and not neg and not groups[-1][0]:
            groups[-1][1].append(term)
        else:
            groups.append((neg, [term]))
        pending_or = False
    return groups


def holds(text, term):
    return re.search(r"(?<!\w)" + re.escape(term) + r"(?!\w)", text) is not None


def search(q):
    groups = parse_query(q)
    if not [g for g in groups if not g[0]]:
        return []
    found = []
    for path in sorted(set(PAGES) - NOINDEX):
        text = page_text(path)
        if all(any(holds(text, t) for t in alts) != neg for neg, alts in groups):
            found.append(path)
    return found


def search_form(req):
    return 200, "text/html", (
        "<html><head><title>Search Engine</title></head><body><h1>Search Engine</h1>"
        "<form action='/results' method='get'><input type='text' name='q' size='40'>"
        "<input type='submit' value='Search'></form>"
        "<p>Words are all required; use \"quotes\" for a phrase, OR for either word, "
        "-word or NOT word to leave pages out.</p></body></html>")


def results_handler(req):
    q = req.query.get("q", "")
    found = search(q)
    items = []
    for path in found:
        title = PAGES[path][1]
        text = page_text(path)
        items.append("<li class='result'><a href=\"%s\">%s</a><br><small>%s...</small></li>"
                     % (html.escape(link_to(req, path), True), html.escape(title),
                        html.escape(text[len(title) + 1:][:120])))
    if not items:
        items.append("<li>No pages hold all of the terms.</li>")
    return 200, "text/html", (
        "<html><head><title>Search Engine: %s</title></head><body>"
        "<form action='/results' method='get'><input type='text' name='q' value=\"%s\">"
        "<input type='submit' value='Search'></form>"
        "<p>%d pages found for <b>%s</b></p><ol>%s</ol>"
        "<p><a href=\"/\">Search Engine home</a></p></body></html>"
        % (html.escape(q), html.escape(q, True), len(found), html.escape(q), "".join(items)))


route("/", pages_handler)
route("/search", search_form)
route("/results", results_handler)

# ---------------------------------------------------------------------------------------
# Sections added by other stand-ins go below, each delimited by its own marker lines.

# >>> search service update server (stand-in for SearchServiceUpdater.defaultServerURL) >>>
# POST /home/servlet/SSUpdater with an <updateSSRequest> answers with an <updateSSResponse>
# offering every .svc in stubs/ssupdate/ changed after the request's <lastUpdate> (all for 0);
# GET /home/servlet/SSUpdater/FILE.svc serves one of them.
import os
import time
import xml.etree.ElementTree as ET

SSUPDATE_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ssupdate")
SSUPDATE_PATH = "/home/servlet/SSUpdater"
SSUPDATE_LATEST_CLIENT = "1.3"
GEMINI_NS = "{http://www.jallavan.com/products/Gemini/}"


def ssupdate_reply(status, message, latest=True, services=""):
    return 200, "text/xml", (
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><updateSSResponse><status>%d</status>"
        "<message>%s</message><date>%d</date><latestVersion>%s</latestVersion>%s"
        "</updateSSResponse>" % (status, html.escape(message), int(time.time() * 1000),
                                 "true" if latest else "false", services))


def ssupdate_handler(req):
    name = req.path[len(SSUPDATE_PATH):].lstrip("/")
    if name:  # one service file
        f = os.path.join(SSUPDATE_DIR, os.path.basename(urllib.parse.unquote(name)))
        if not f.endswith(".svc") or not os.path.isfile(f):
            return None
        with open(f, "rb") as fh:
            return 200, "text/xml", fh.read()
    try:
        request = ET.fromstring(req.body)
        last = int(request.findtext("getAvailable/lastUpdate"))
    except (ET.ParseError, TypeError, ValueError):
        return ssupdate_reply(12, "The update request could not be read.")
    if request.tag != "updateSSRequest":
        return ssupdate_reply(12, "The update request could not be read.")
    latest = request.findtext("clientVersion") == SSUPDATE_LATEST_CLIENT
    offered = []
    for fname in sorted(os.listdir(SSUPDATE_DIR)):
        f = os.path.join(SSUPDATE_DIR, fname)
        changed = int(os.path.getmtime(f) * 1000)
        if not fname.endswith(".svc") or changed <= last:
            continue
        svc = ET.parse(f).getroot()
        offered.append(
            "<service><name>%s</name><isFixResponse>false</isFixResponse><status>1</status>"
            "<message></message><version>%d</version><url>%s</url><category>%s</category>"
            "</service>" % (html.escape(svc.findtext(GEMINI_NS + "svcName")), changed,
                            html.escape("http://%s%s/%s" % (req.host, SSUPDATE_PATH,
                                                            urllib.parse.quote(fname))),
                            html.escape(svc.findtext(GEMINI_NS + "svcCate"))))
    if latest:
        return ssupdate_reply(1, "", True, "".join(offered))
    return ssupdate_reply(2, "A newer version of Gemini is available.", False, "".join(offered))


route(SSUPDATE_PATH, ssupdate_handler)
# <<< search service update server <<<

# >>> application update server (stand-in for GFrame.UPDATE_URL, read by AppUpdaterDialog) >>>
# GET /home/products/Gemini/versionSpec.xml answers with a <versionSpec> offering each folder in
# stubs/appupdate/, named by its version number: its notes.html is the message (the release
# notes), and each file under its all/ or unix/ folder is a write transaction for that platform
# key to the same path in the installation, with its size in KB. The version may be installed
# over any version of the same major number. GET /home/products/Gemini/VERSION/... serves a file.
APPUPDATE_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "appupdate")
APPUPDATE_PATH = "/home/products/Gemini/"
APPUPDATE_PRODUCT = "Gemini UDS"
APPUPDATE_PLATFORMS = ("all", "unix")


def appupdate_version(ver):
    vdir = os.path.join(APPUPDATE_DIR, ver)
    notes = ""
    if os.path.isfile(os.path.join(vdir, "notes.html")):
        with open(os.path.join(vdir, "notes.html"), encoding="utf-8") as fh:
            notes = fh.read()
    trans = []
    for platform in APPUPDATE_PLATFORMS:
        pdir = os.path.join(vdir, platform)
        for dirpath, dirs, files in os.walk(pdir):
            dirs.sort()
            for fname in sorted(files):
                rel = os.path.relpath(os.path.join(dirpath, fname), pdir).replace(os.sep, "/")
                size_kb = (os.path.getsize(os.path.join(dirpath, fname)) + 1023) // 1024
                trans.append(
                    "<transaction><tType>write</tType><platform>%s</platform><targetPath>%s"
                    "</targetPath><directory>false</directory><url>%s</url><size>%d</size>"
                    "</transaction>" % (platform, html.escape(rel), html.escape(
                        urllib.parse.quote("%s/%s/%s" % (ver, platform, rel))), size_kb))
    return ("<version><vNum>%s</vNum><minTargetVNum>%s.0</minTargetVNum><message>%s</message>%s"
            "</version>" % (html.escape(ver), html.escape(ver.split(".")[0]), html.escape(notes),
                            "".join(trans)))


def appupdate_handler(req):
    name = urllib.parse.unquote(req.path[len(APPUPDATE_PATH):])
    if name == "versionSpec.xml":
        versions = [appupdate_version(v) for v in sorted(os.listdir(APPUPDATE_DIR))
                    if os.path.isdir(os.path.join(APPUPDATE_DIR, v))]
        return 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><versionSpec>"
                                 "<productName>%s</productName>%s</versionSpec>"
                                 % (html.escape(APPUPDATE_PRODUCT), "".join(versions)))
    f = os.path.realpath(os.path.join(APPUPDATE_DIR, name))
    if not f.startswith(os.path.realpath(APPUPDATE_DIR) + os.sep) or not os.path.isfile(f):
        return None
    with open(f, "rb") as fh:
        return 200, "application/octet-stream", fh.read()


route(APPUPDATE_PATH, appupdate_handler)
# <<< application update server <<<

# >>> search page with a POST form (a search service that posts its query, for the wizard) >>>
# GET /search-post: the search page of the search engine above, its form sent by POST to /results.
def search_form_post(req):
    return 200, "text/html", search_form(req)[2].replace("method='get'", "method='post'")


route("/search-post", search_form_post)
# <<< search page with a POST form <<<


# >>> pages the command-line entry points load (README, "Command-line entry points") >>>
# DefaultEvaluator.main rates /page8.html of www.sample-host.example; SearchServiceSpec.main reads
# /contact.html with Basic authentication, which that page asks for.
import base64

SITES["www.sample-host.example"] = "Sample Host"
PAGES["/page8.html"] = ("www.sample-host.example", "Jordan Blake, potter",
    "<p>Jordan Blake makes stoneware jugs and bowls in a small studio by the river. On "
    "Saturdays visitors can watch Jordan Blake throw pots.</p>")


def contact_handler(req):
    auth = req.headers.get("Authorization", "")
    if not auth.startswith("Basic "):
        return (401, "text/html", "<html><body>Please log in.</body></html>",
                {"WWW-Authenticate": 'Basic realm="contact"'})
    user = base64.b64decode(auth[6:]).decode("latin-1").split(":")[0]
    return 200, "text/html", ("<html><head><title>Contact</title></head><body><p>Logged in as %s. "
                              "Write to the studio.</p></body></html>" % html.escape(user))


route("/contact.html", contact_handler)
# <<< pages the command-line entry points load <<<

# ---------------------------------------------------------------------------------------
def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    sys.stderr.write("webserver: listening on 127.0.0.1:%d\n" % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
