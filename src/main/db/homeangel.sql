-- The bundled database res/raw/homeangel (Util.copyDatabase installs it as Database.db).
-- Rebuild, from the project directory:
-- python3 -c "import os,sqlite3; p='src/main/res/raw/homeangel'; os.path.exists(p) and os.remove(p); c=sqlite3.connect(p); c.executescript(open('src/main/db/homeangel.sql',encoding='utf-8').read()); c.close()"
--
-- Ids are INTEGER PRIMARY KEY without AUTOINCREMENT: rows made on the phone take negative ids
-- (DataSync.insertRecord: MIN(id)-1) until the server's put answer gives them their real ones.
-- updated_at and deleted_at are what DataSync's get/put and del read. No data rows: the sync
-- rows are added by DataSync.addGetRule/addPutRule/addDelRule for the tables it is told to sync.
-- The stand-in server (stubs/server/server.py) builds its own store from this file too.

CREATE TABLE [sync] (
  [id] INTEGER PRIMARY KEY,
  [table_name] TEXT,
  [last_sync] TEXT DEFAULT '1970-01-01 00:00:00'
);

CREATE TABLE [user] (
  [id] INTEGER PRIMARY KEY,
  [name] TEXT,
  [email] TEXT,
  [role] TEXT,
  [role2] TEXT,
  [access] TEXT,
  [vendor] TEXT,
  [photo] TEXT DEFAULT '',
  [updated_at] TEXT,
  [deleted_at] TEXT
);

CREATE TABLE [offline_sign] (
  [id] INTEGER PRIMARY KEY,
  [user_id] INTEGER,
  [date] TEXT,
  [loc] TEXT,
  [type] INTEGER,
  [content] TEXT,
  [updated_at] TEXT,
  [deleted_at] TEXT
);

CREATE TABLE [schedule] (
  [id] INTEGER PRIMARY KEY,
  [user_id] INTEGER,
  [order_id] INTEGER DEFAULT 0,
  [date_start] TEXT,
  [date_end] TEXT,
  [updated_at] TEXT,
  [deleted_at] TEXT
);

CREATE TABLE [order] (
  [id] INTEGER PRIMARY KEY,
  [date] TEXT,
  [date_start] TEXT,
  [date_end] TEXT,
  [user_id] INTEGER,
  [user_name] TEXT,
  [patient_name] TEXT,
  [cg_id] INTEGER,
  [cg_name] TEXT,
  [service_item] TEXT,
  [service_addr] TEXT,
  [amount] TEXT,
  [status] INTEGER DEFAULT 0,
  [updated_at] TEXT,
  [deleted_at] TEXT
);

-- No status column: OrderSubListFragment joins sign and reads sign's status as "status".
CREATE TABLE [order_sub] (
  [id] INTEGER PRIMARY KEY,
  [order_id] INTEGER,
  [cg_id] INTEGER,
  [date] TEXT,
  [date_start] TEXT,
  [date_end] TEXT,
  [updated_at] TEXT,
  [deleted_at] TEXT
);

-- status 1 signed in, 2 signed out. SignFragment looks a row up by user_id, order_id and date,
-- but signIn does not set date, so it defaults to the local day of the insert.
CREATE TABLE [sign] (
  [id] INTEGER PRIMARY KEY,
  [user_id] INTEGER,
  [order_id] INTEGER,
  [order_sub_id] INTEGER,
  [date] TEXT DEFAULT (date('now','localtime')),
  [signin_date] TEXT,
  [signin_loc] TEXT,
  [signout_date] TEXT,
  [signout_loc] TEXT,
  [status] INTEGER,
  [updated_at] TEXT,
  [deleted_at] TEXT
);
