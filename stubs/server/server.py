#!/usr/bin/env python3
"""Stand-in for the app's web server and for the eclipse.DataSync server, on 127.0.0.1 only.

    python3 stubs/server/server.py --data target/server [--https-port N] [--http-port N]

Prints one line "READY https=<port> http=<port>" and writes <data>/ports.json and <data>/server.pid.
Every answer comes from the store in the data dir: store.db (the app's tables, made from
src/main/db/homeangel.sql and seeded at first start, plus what arrived), datasync.db (the tables
eclipse.DataSync callers put), config.json, uploads/. Both ports serve every route; the app uses
https (cert.pem, made with openssl at first start), eclipse.DataSync plain http.
"""
import argparse
import base64
import hashlib
import hmac
import json
import mimetypes
import os
import re
import secrets
import signal
import sqlite3
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
SCHEMA_SQL = os.path.join(ROOT, 'src', 'main', 'db', 'homeangel.sql')
INIT_DATETIME = '1970-01-01 00:00:00'
IDENT = re.compile(r'^[A-Za-z_][A-Za-z0-9_]*$')
UPLOAD_EXT = {'image': '.jpg', 'audio': '.aac', 'video': '.mp4'}

# "{host}" in a value is replaced by the host the request was sent to.
DEFAULT_CONFIG = {
    'version_code': '48',
    'version_android': '家天使有新版本，是否前往更新？',
    'service_tel': '0200000000',
    'load_delay': '800',
    'auto_reload': '30',
    'tab_refresh': '1',
    'cash_external': '1',
    'audio_limit': '30',
    'video_limit': '10',
    'jump_url': '{host}',
    'role2_title': {'cg': '照服員', 'nurse': '護理師'},
    'vendor_title': {'1': '家天使 (客戶)', '2': '家天使 (企業客戶)'},
}

DATA = None
LOCK = threading.RLock()
APP = None          # sqlite connection: the app's tables and the _standin_ bookkeeping
DS = None           # sqlite connection: eclipse.DataSync tables
JWT_KEY = b''
PORTS = {}


def now(delta_days=0, hm=None):
    d = datetime.now() + timedelta(days=delta_days)
    if hm is not None:
        return d.strftime('%Y-%m-%d ') + hm + ':00'
    return d.strftime('%Y-%m-%d %H:%M:%S')


# ---------------------------------------------------------------- store
def connect(path):
    db = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
    db.row_factory = sqlite3.Row
    return db


def tables(db):
    return [r[0] for r in db.execute(
        "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' "
        "AND name NOT LIKE '_standin_%' ORDER BY name")]


def columns(db, table):
    return [r[1] for r in db.execute('PRAGMA table_info([%s])' % table)]


def valid_table(name):
    return isinstance(name, str) and bool(IDENT.match(name)) and not name.lower().startswith(('_standin', 'sqlite'))


def text(v):
    return '' if v is None else str(v)


def row_dict(r):
    return {k: text(r[k]) for k in r.keys()}


def ensure_table(db, table, keys):
    keys = [k for k in keys if IDENT.match(k)]
    if table not in tables(db):
        cols = ['[id] INTEGER PRIMARY KEY'] + ['[%s] TEXT' % k for k in keys if k.lower() != 'id']
        db.execute('CREATE TABLE [%s] (%s)' % (table, ', '.join(cols)))
    have = {c.lower() for c in columns(db, table)}
    for k in list(keys) + ['updated_at', 'deleted_at']:
        if k.lower() not in have:
            db.execute('ALTER TABLE [%s] ADD COLUMN [%s] TEXT' % (table, k))
            have.add(k.lower())


def init_app_store(path):
    fresh = not os.path.exists(path)
    db = connect(path)
    if fresh:
        with open(SCHEMA_SQL, encoding='utf-8') as f:
            db.executescript(f.read())
        db.execute('DROP TABLE [sync]')
        db.executescript('''
            CREATE TABLE _standin_requests (id INTEGER PRIMARY KEY, at TEXT, scheme TEXT, method TEXT,
                path TEXT, content_type TEXT, body TEXT);
            CREATE TABLE _standin_log_jump (id INTEGER PRIMARY KEY, user_id TEXT, type TEXT, json TEXT,
                result TEXT, created_at TEXT, updated_at TEXT);
            CREATE TABLE _standin_uploads (id INTEGER PRIMARY KEY, kind TEXT, name TEXT, original TEXT,
                size INTEGER, url TEXT, at TEXT);''')
        seed(db)
    return db


def insert(db, table, row):
    keys = list(row)
    db.execute('INSERT INTO [%s] (%s) VALUES (%s)' % (
        table, ', '.join('[%s]' % k for k in keys), ', '.join('?' * len(keys))), [row[k] for k in keys])


def seed(db):
    t = now()
    for u in [
        dict(id=1, name='王小明', email='cg1@example.com', role='cg', role2='cg', access='1', vendor='', photo=''),
        dict(id=2, name='陳大華', email='user2@example.com', role='user', role2='', access='1', vendor='1', photo=''),
        dict(id=3, name='林美玲', email='cg3@example.com', role='cg', role2='nurse', access='2', vendor='', photo=''),
    ]:
        insert(db, 'user', dict(u, updated_at=t, deleted_at=''))
    order = dict(user_id=2, user_name='陳大華', patient_name='陳阿嬤', cg_id=1, cg_name='王小明',
                 service_item='居家照顧', service_addr='台北市中山區南京東路100號', updated_at=t, deleted_at='')
    # (id, day offset, start, end, status): 1 today and waiting for sign-in, 2 tomorrow and
    # cancellable, 3 yesterday and done.
    for oid, day, start, end, status in [(1, 0, '09:00', '12:00', 3), (2, 1, '14:00', '16:00', 1),
                                         (3, -1, '09:00', '11:00', 6)]:
        insert(db, 'order', dict(order, id=oid, date=now(day - 1)[:10], date_start=now(day, start),
                                 date_end=now(day, end), amount=str(600 * (int(end[:2]) - int(start[:2]))),
                                 status=status))
        insert(db, 'order_sub', dict(id=oid, order_id=oid, cg_id=1, date=now(day)[:10], date_start=now(day, start),
                                     date_end=now(day, end), updated_at=t, deleted_at=''))
        for h in range(int(start[:2]), int(end[:2])):
            insert(db, 'schedule', dict(user_id=1, order_id=oid, date_start=now(day, '%02d:00' % h),
                                        date_end=now(day, '%02d:00' % (h + 1)), updated_at=t, deleted_at=''))
    insert(db, 'schedule', dict(user_id=1, order_id=0, date_start=now(2, '09:00'), date_end=now(2, '10:00'),
                                updated_at=t, deleted_at=''))
    insert(db, 'sign', dict(id=1, user_id=1, order_id=3, order_sub_id=3, date=now(-1)[:10],
                            signin_date=now(-1, '08:58'), signin_loc='25.0520,121.5440',
                            signout_date=now(-1, '11:02'), signout_loc='25.0520,121.5440', status=2,
                            updated_at=t, deleted_at=''))


def init_ds_store(path):
    fresh = not os.path.exists(path)
    db = connect(path)
    if fresh:
        db.execute('CREATE TABLE _standin_users (id INTEGER PRIMARY KEY, user TEXT UNIQUE, password_md5 TEXT)')
        db.execute('INSERT INTO _standin_users (id, user, password_md5) VALUES (1, ?, ?)',
                   ('demo', hashlib.md5(b'demo').hexdigest()))
    return db


# ---------------------------------------------------------------- rules
class BadRequest(Exception):
    pass


TOKEN = re.compile(r"\s*(?:(?P<num>-?\d+(?:\.\d+)?)|(?P<str>'(?:[^']|'')*')|(?P<op><=|>=|<>|!=|=|<|>|\(|\)|,)"
                   r"|(?P<word>(?:\[\w+\]|\w+)(?:\.(?:\[\w+\]|\w+))?))")
KEYWORDS = {'AND', 'OR', 'NOT', 'IS', 'NULL', 'IN', 'LIKE'}


def compile_rule(rule, cols):
    """A sync rule (a WHERE clause the client sends) -> SQL with ? parameters. Accepted: AND, OR, NOT,
    parentheses, comparisons, IN (...), IS [NOT] NULL, LIKE; operands are columns or literals. A
    column the table lacks reads as NULL."""
    rule = (rule or '').strip() or '1=1'
    toks, pos = [], 0
    while pos < len(rule):
        m = TOKEN.match(rule, pos)
        if not m or m.end() == pos:
            if rule[pos:].strip() == '':
                break
            raise BadRequest('rule not understood at: ' + rule[pos:])
        kind = m.lastgroup
        toks.append((kind, m.group(kind)))
        pos = m.end()
    lower = {c.lower() for c in cols}
    params = []
    i = [0]

    def peek(k=0):
        j = i[0] + k
        return toks[j] if j < len(toks) else (None, None)

    def kw(word):
        k, v = peek()
        if k == 'word' and v.upper() == word:
            i[0] += 1
            return True
        return False

    def take(kind, value=None):
        k, v = peek()
        if k != kind or (value is not None and v != value):
            raise BadRequest('rule not understood: ' + rule)
        i[0] += 1
        return v

    def operand():
        k, v = peek()
        i[0] += 1
        if k == 'num':
            params.append(float(v) if '.' in v else int(v))
            return '?'
        if k == 'str':
            params.append(v[1:-1].replace("''", "'"))
            return '?'
        if k == 'word' and v.upper() not in KEYWORDS:
            col = v.split('.')[-1].strip('[]')
            return '[%s]' % col if col.lower() in lower else 'NULL'
        raise BadRequest('rule not understood: ' + rule)

    def term():
        if kw('NOT'):
            return 'NOT ' + term()
        if peek() == ('op', '('):
            i[0] += 1
            e = expr()
            take('op', ')')
            return '(' + e + ')'
        left = operand()
        k, v = peek()
        if k == 'op' and v in ('=', '!=', '<>', '<', '>', '<=', '>='):
            i[0] += 1
            return '%s %s %s' % (left, v, operand())
        if kw('IS'):
            neg = kw('NOT')
            if not kw('NULL'):
                raise BadRequest('rule not understood: ' + rule)
            return '%s IS %sNULL' % (left, 'NOT ' if neg else '')
        neg = 'NOT ' if kw('NOT') else ''
        if kw('IN'):
            take('op', '(')
            items = [operand()]
            while peek() == ('op', ','):
                i[0] += 1
                items.append(operand())
            take('op', ')')
            return '%s %sIN (%s)' % (left, neg, ', '.join(items))
        if kw('LIKE'):
            return '%s %sLIKE %s' % (left, neg, operand())
        raise BadRequest('rule not understood: ' + rule)

    def expr():
        parts = [term()]
        while True:
            if kw('AND'):
                parts += ['AND', term()]
            elif kw('OR'):
                parts += ['OR', term()]
            else:
                return ' '.join(parts)

    sql = expr()
    if i[0] != len(toks):
        raise BadRequest('rule not understood: ' + rule)
    return sql, params


# ---------------------------------------------------------------- sync (both wire formats)
def as_list(v):
    if isinstance(v, dict) and len(v) == 1:  # JSON text posted as the only field of a form
        v = next(iter(v.values()))
    if isinstance(v, str):
        try:
            v = json.loads(v)
        except ValueError:
            return []
    return v if isinstance(v, list) else []


def sync_get(db, items):
    out = []
    for it in as_list(items):
        table = it.get('table') if isinstance(it, dict) else None
        if not valid_table(table):
            continue
        rows = []
        if table in tables(db):
            where, params = compile_rule(it.get('rule'), columns(db, table))
            last = it.get('last_sync') or INIT_DATETIME
            rows = [row_dict(r) for r in db.execute(
                "SELECT * FROM [%s] WHERE (%s) AND updated_at > ? AND (deleted_at IS NULL OR deleted_at = '') "
                "ORDER BY id" % (table, where), params + [last])]
        out.append({'table': table, 'rows': rows})
    return out


def sync_put(db, items):
    out = []
    for it in as_list(items):
        table = it.get('table') if isinstance(it, dict) else None
        if not valid_table(table):
            continue
        rows = [r for r in as_list(it.get('rows')) if isinstance(r, dict)]
        keys = []
        for r in rows:
            keys += [k for k in r if k not in keys]
        ensure_table(db, table, keys)
        for r in rows:
            r = {k: v if v is None or isinstance(v, (int, float, str)) else json.dumps(v, ensure_ascii=False)
                 for k, v in r.items() if IDENT.match(k)}
            old_id = text(r.pop('id', ''))
            if not r.get('updated_at'):
                r['updated_at'] = now()
            try:
                new_id = int(old_id)
            except ValueError:
                new_id = 0
            if new_id > 0 and db.execute('SELECT 1 FROM [%s] WHERE id=?' % table, [new_id]).fetchone():
                if r:
                    db.execute('UPDATE [%s] SET %s WHERE id=?' % (table, ', '.join('[%s]=?' % k for k in r)),
                               list(r.values()) + [new_id])
            else:
                if new_id <= 0:
                    new_id = db.execute('SELECT MAX(COALESCE(MAX(id), 0), 0) + 1 FROM [%s]' % table).fetchone()[0]
                insert(db, table, dict(r, id=new_id))
            out.append({'table': table, 'old_id': old_id, 'new_id': str(new_id)})
    return out


def sync_del(db, items, answer_ids):
    """Marks the client's deletions (rows of {id, deleted_at}, or "id": "1,2") and answers the
    table's deletions since last_sync: as rows {id, deleted_at} for the app, as "id": "1,2" for
    eclipse.DataSync."""
    out = []
    for it in as_list(items):
        table = it.get('table') if isinstance(it, dict) else None
        if not valid_table(table):
            continue
        done = []
        if table in tables(db):
            ensure_table(db, table, [])
            where, params = compile_rule(it.get('rule'), columns(db, table))
            marks = [(text(r.get('id')), r.get('deleted_at') or now())
                     for r in as_list(it.get('rows')) if isinstance(r, dict)]
            if not marks and it.get('id'):
                marks = [(x.strip(), now()) for x in text(it.get('id')).split(',')]
            for rid, at in marks:
                if rid.lstrip('-').isdigit() and int(rid) > 0:
                    db.execute("UPDATE [%s] SET deleted_at=? WHERE id=? AND (%s)" % (table, where),
                               [at, int(rid)] + params)
            last = it.get('last_sync') or INIT_DATETIME
            done = [row_dict(r) for r in db.execute(
                "SELECT id, deleted_at FROM [%s] WHERE (%s) AND deleted_at > ? ORDER BY id" % (table, where),
                params + [last])]
        if answer_ids:
            out.append({'table': table, 'id': ','.join(r['id'] for r in done)})
        else:
            out.append({'table': table, 'rows': done})
    return out


def sync_schema(db, items):
    client = {}
    for it in as_list(items):
        if isinstance(it, dict) and isinstance(it.get('table'), str):
            client[it['table'].lower()] = {f.strip().lower() for f in text(it.get('fields')).split(',') if f.strip()}
    out = []
    for table in tables(db):
        info = list(db.execute('PRAGMA table_info([%s])' % table))
        if table.lower() not in client:
            defs = []
            for c in info:
                d = '[%s] %s' % (c['name'], c['type'] or 'TEXT')
                if c['pk']:
                    d += ' PRIMARY KEY'
                if c['dflt_value'] is not None:
                    v = c['dflt_value']
                    d += ' DEFAULT ' + (v if re.match(r"^('.*'|-?[\d.]+|NULL)$", v) else '(%s)' % v)
                defs.append(d)
            out.append({'table': table, 'type': 'create', 'sql': 'CREATE TABLE [%s] (%s)' % (table, ', '.join(defs))})
        else:
            missing = [c for c in info if c['name'].lower() not in client[table.lower()]]
            if missing:
                out.append({'table': table, 'type': 'alter', 'sql': ';'.join(
                    'ALTER TABLE [%s] ADD COLUMN [%s] %s' % (table, c['name'], c['type'] or 'TEXT') for c in missing)})
    return out


# ---------------------------------------------------------------- jwt
def b64u(b):
    return base64.urlsafe_b64encode(b).rstrip(b'=').decode()


def unb64u(s):
    return base64.urlsafe_b64decode(s + '=' * (-len(s) % 4))


def jwt_make(payload):
    head = b64u(json.dumps({'alg': 'HS256', 'typ': 'JWT'}, separators=(',', ':')).encode())
    body = b64u(json.dumps(payload, separators=(',', ':')).encode())
    sig = b64u(hmac.new(JWT_KEY, ('%s.%s' % (head, body)).encode(), hashlib.sha256).digest())
    return '%s.%s.%s' % (head, body, sig)


def jwt_check(header):
    if not header or not header.startswith('Bearer '):
        return None
    parts = header[7:].strip().split('.')
    if len(parts) != 3:
        return None
    sig = b64u(hmac.new(JWT_KEY, ('%s.%s' % (parts[0], parts[1])).encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(sig, parts[2]):
        return None
    try:
        if json.loads(unb64u(parts[0])).get('alg') != 'HS256':
            return None
        payload = json.loads(unb64u(parts[1]))
    except ValueError:
        return None
    return payload if payload.get('exp', 0) > time.time() else None


# ---------------------------------------------------------------- config, state
def config_path():
    return os.path.join(DATA, 'config.json')


def read_config():
    if not os.path.exists(config_path()):
        write_config(DEFAULT_CONFIG)
    with open(config_path(), encoding='utf-8') as f:
        return json.load(f)


def write_config(cfg):
    tmp = config_path() + '.tmp'
    with open(tmp, 'w', encoding='utf-8') as f:
        json.dump(cfg, f, ensure_ascii=False, indent=1)
    os.replace(tmp, config_path())


def fill_host(v, host):
    if isinstance(v, dict):
        return {k: fill_host(x, host) for k, x in v.items()}
    return v.replace('{host}', host) if isinstance(v, str) else v


def state():
    reqs = []
    for r in APP.execute('SELECT * FROM _standin_requests ORDER BY id'):
        d = dict(r)
        d['body'] = json.loads(d['body']) if d['body'] else None
        reqs.append(d)
    posts = {}
    for r in reqs:
        if r['method'] == 'POST':
            posts.setdefault(r['path'], []).append(r['body'])

    def dump(db):
        return {t: [row_dict(r) for r in db.execute('SELECT * FROM [%s] ORDER BY id' % t)] for t in tables(db)}

    return {
        'ports': PORTS, 'config': read_config(), 'requests': reqs, 'posts': posts,
        'log_jump': [dict(r) for r in APP.execute('SELECT * FROM _standin_log_jump ORDER BY id')],
        'uploads': [dict(r) for r in APP.execute('SELECT * FROM _standin_uploads ORDER BY id')],
        'app': dump(APP), 'datasync': dump(DS),
    }


# ---------------------------------------------------------------- http
def parse_multipart(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        raise BadRequest('multipart without boundary')
    fields, files = {}, []
    for part in body.split(b'--' + m.group(1).encode())[1:]:
        if part.startswith(b'--'):
            break
        head, _, data = part[2:].partition(b'\r\n\r\n')
        if data.endswith(b'\r\n'):
            data = data[:-2]
        disp = ''
        for line in head.decode('utf-8', 'replace').split('\r\n'):
            if line.lower().startswith('content-disposition:'):
                disp = line
        name = re.search(r'\bname="([^"]*)"', disp)
        filename = re.search(r'\bfilename="([^"]*)"', disp)
        if filename:
            files.append({'field': name.group(1) if name else '', 'filename': filename.group(1), 'data': data})
        elif name:
            fields[name.group(1)] = data.decode('utf-8', 'replace')
    return fields, files


class Handler(BaseHTTPRequestHandler):
    server_version = 'StandIn/1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.scheme, fmt % args))

    def setup(self):
        self.request.settimeout(60)
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()  # in the request's thread, not the accepting one
        super().setup()

    @property
    def scheme(self):
        return self.server.scheme

    def host(self):
        h = self.headers.get('Host', '')
        return h if re.match(r'^[A-Za-z0-9.\-]+(:\d+)?$', h) else 'localhost:%d' % self.server.server_address[1]

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if size == 0:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def parse(self, raw):
        """JSON, form or multipart body -> (value, files), whatever the Content-Type says."""
        ctype = self.headers.get('Content-Type', '')
        if ctype.lower().startswith('multipart/form-data'):
            return parse_multipart(ctype, raw)
        s = raw.decode('utf-8', 'replace')
        try:
            return json.loads(s), []
        except ValueError:
            pass
        return {k: v[0] for k, v in urllib.parse.parse_qs(s, keep_blank_values=True).items()}, []

    def answer(self, code, body, ctype='text/plain; charset=utf-8'):
        if not isinstance(body, (bytes, str)):
            body, ctype = json.dumps(body, ensure_ascii=False), 'application/json; charset=utf-8'
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Connection', 'close')
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def record(self, body):
        if self.path.startswith('/_standin/'):
            return
        APP.execute('INSERT INTO _standin_requests (at, scheme, method, path, content_type, body) VALUES (?,?,?,?,?,?)',
                    [now(), self.scheme, self.command, self.path, self.headers.get('Content-Type', ''),
                     None if body is None else json.dumps(body, ensure_ascii=False)])

    def do_GET(self):
        path = urllib.parse.urlsplit(self.path).path
        with LOCK:
            self.record(None)
            if path == '/homeangel/config.json':
                try:
                    return self.answer(200, fill_host(read_config(), self.host()))
                except ValueError as e:
                    return self.answer(500, 'config.json: %s' % e)
            m = re.match(r'^/homeangel/uploads/([A-Za-z0-9._-]+)$', path)
            if m and os.path.isfile(os.path.join(DATA, 'uploads', m.group(1))):
                with open(os.path.join(DATA, 'uploads', m.group(1)), 'rb') as f:
                    data = f.read()
                return self.answer(200, data, mimetypes.guess_type(m.group(1))[0] or 'application/octet-stream')
            if path == '/_standin/state':
                return self.answer(200, state())
        self.answer(404, 'not found')

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        try:
            body, files = self.parse(self.read_body())
            with LOCK:
                if files:
                    body = dict(body, _files=[{'field': f['field'], 'filename': f['filename'], 'size': len(f['data'])}
                                              for f in files])
                self.record(body)
                code, out = self.route(path, body, files)
        except BadRequest as e:
            code, out = 400, str(e)
        except sqlite3.Error as e:
            code, out = 400, 'sqlite: %s' % e
        except Exception as e:  # a body of the wrong shape
            self.log_error('%r', e)
            code, out = 500, repr(e)
        self.answer(code, out)

    def route(self, path, body, files):
        form = body if isinstance(body, dict) else {}
        if path in ('/homeangel_admin/public/app/put_device/', '/homeangel_admin/public/app/notify/',
                    '/homeangel/public/public/send_sms/'):
            return 200, '1'
        if path == '/homeangel/public/public/log_jump/':
            if 'result' in form and form.get('id'):
                n = APP.execute('UPDATE _standin_log_jump SET result=?, updated_at=? WHERE id=?',
                                [text(form['result']), now(), text(form['id'])]).rowcount
                return 200, '1' if n else '0'
            cur = APP.execute('INSERT INTO _standin_log_jump (user_id, type, json, created_at) VALUES (?,?,?,?)',
                              [text(form.get('user_id')), text(form.get('type')), text(form.get('json')), now()])
            return 200, str(cur.lastrowid)
        m = re.match(r'^/homeangel/public/message/upload/type,(image|audio|video)/', path)
        if m:
            if not files:
                raise BadRequest('no file in the upload')
            f = files[0]
            base = re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(f['filename']))[-80:] or 'file'
            if '.' not in base:
                base += UPLOAD_EXT[m.group(1)]
            cur = APP.execute('INSERT INTO _standin_uploads (kind, original, size, at) VALUES (?,?,?,?)',
                              [m.group(1), f['filename'], len(f['data']), now()])
            name = '%d_%s' % (cur.lastrowid, base)
            os.makedirs(os.path.join(DATA, 'uploads'), exist_ok=True)
            with open(os.path.join(DATA, 'uploads', name), 'wb') as out:
                out.write(f['data'])
            url = '%s://%s/homeangel/uploads/%s' % (self.scheme, self.host(), name)
            APP.execute('UPDATE _standin_uploads SET name=?, url=? WHERE id=?', [name, url, cur.lastrowid])
            return 200, url
        m = re.match(r'^/homeangel_admin/public/sync/(get|put|del|schema)/', path)
        if m:
            return 200, {'get': sync_get, 'put': sync_put, 'schema': sync_schema,
                         'del': lambda db, b: sync_del(db, b, False)}[m.group(1)](APP, body)
        m = re.match(r'^/([A-Za-z0-9_.-]+)/public/datasync/(login|get|put|delete|schema|upload)/', path)
        if m:
            return self.datasync(m.group(1), m.group(2), body, form, files)
        if path == '/_standin/config':
            cfg = read_config()
            cfg.update(form)
            write_config(cfg)
            return 200, cfg
        if path == '/_standin/row':
            db = DS if form.get('store') == 'datasync' else APP
            table, row = form.get('table'), dict(form.get('row') or {})
            if not valid_table(table):
                raise BadRequest('bad table')
            row.setdefault('updated_at', now())
            return 200, sync_put(db, [{'table': table, 'rows': [row]}])[0]
        return 404, 'not found'

    def datasync(self, app, action, body, form, files):
        if action == 'login':
            u = DS.execute('SELECT id, user FROM _standin_users WHERE user=? AND password_md5=?',
                           [text(form.get('user')), text(form.get('password')).lower()]).fetchone()
            if not u:
                return 401, ''
            t = int(time.time())
            return 200, jwt_make({'sub': str(u['id']), 'user': u['user'], 'app': app, 'iat': t, 'exp': t + 86400})
        if not jwt_check(self.headers.get('Authorization')):
            return 401, ''
        if action == 'upload':
            rel = os.path.normpath(text(form.get('path')) or (files[0]['filename'] if files else ''))
            if not files or rel.startswith(('..', '/')) or rel == '.':
                raise BadRequest('upload needs a file and a relative path')
            dest = os.path.join(DATA, 'datasync_files', app, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as out:
                out.write(files[0]['data'])
            APP.execute('INSERT INTO _standin_uploads (kind, name, original, size, url, at) VALUES (?,?,?,?,?,?)',
                        ['datasync', '%s/%s' % (app, rel), files[0]['filename'], len(files[0]['data']), '', now()])
            return 200, '1'
        return 200, {'get': sync_get, 'put': sync_put, 'schema': sync_schema,
                     'delete': lambda db, b: sync_del(db, b, True)}[action](DS, body)


def make_cert():
    cert, key = os.path.join(DATA, 'cert.pem'), os.path.join(DATA, 'key.pem')
    if os.path.exists(cert) and os.path.exists(key) and subprocess.run(
            ['openssl', 'x509', '-checkend', '86400', '-noout', '-in', cert], capture_output=True).returncode == 0:
        return cert, key
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=localhost',
                    '-addext', 'subjectAltName=DNS:localhost,IP:127.0.0.1', '-keyout', key, '-out', cert],
                   check=True, capture_output=True)
    return cert, key


def main():
    global DATA, APP, DS, JWT_KEY
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--data', required=True, help='data dir (store, config.json, cert, uploads)')
    ap.add_argument('--https-port', type=int, default=0)
    ap.add_argument('--http-port', type=int, default=0)
    ap.add_argument('--watch-stdin', action='store_true', help='exit when stdin closes (the starting process ended)')
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    os.makedirs(DATA, exist_ok=True)
    cert, key = make_cert()
    keyfile = os.path.join(DATA, 'jwt.key')
    if not os.path.exists(keyfile):
        with open(keyfile, 'w') as f:
            f.write(secrets.token_hex(32))
    with open(keyfile) as f:
        JWT_KEY = f.read().strip().encode()
    APP = init_app_store(os.path.join(DATA, 'store.db'))
    DS = init_ds_store(os.path.join(DATA, 'datasync.db'))
    read_config()

    https = ThreadingHTTPServer(('127.0.0.1', args.https_port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    http = ThreadingHTTPServer(('127.0.0.1', args.http_port), Handler)
    https.scheme, http.scheme = 'https', 'http'
    PORTS.update(https=https.server_address[1], http=http.server_address[1])
    with open(os.path.join(DATA, 'ports.json'), 'w') as f:
        json.dump(PORTS, f)
    with open(os.path.join(DATA, 'server.pid'), 'w') as f:
        f.write(str(os.getpid()))
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print('READY https=%d http=%d' % (PORTS['https'], PORTS['http']), flush=True)
    if args.watch_stdin:
        threading.Thread(target=lambda: (sys.stdin.read(), https.shutdown()), daemon=True).start()
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        https.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(os.path.join(DATA, 'server.pid'))


if __name__ == '__main__':
    main()
