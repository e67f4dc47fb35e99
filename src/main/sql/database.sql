-- Source of assets/database.sqlite, which the build makes with: sqlite3 database.sqlite < database.sql
-- The app adds the favorite column and the globals table itself on first run.
CREATE TABLE tmps (permalink TEXT, title TEXT, description TEXT, examples TEXT, category_id INTEGER,
  hasGlobals INTEGER, source TEXT, position INTEGER, sharecode INTEGER, sharetmp INTEGER,
  created_at TEXT, updated_at TEXT, itemvals TEXT, knownflags TEXT);

INSERT INTO tmps VALUES ('5334e07b8a', 'Calculator',
  '!!Calculator!!\nType an expression with the keypads and press = to compute it. Each result and its expression go to the history; tap an entry to use it again, or store a value in memory.',
  '!!Examples!!\n12+3*4 = 24\nsin(30) = 0.5 in degree mode\nlast+1 adds one to the last result',
  6, 0, 'calculator', 0, 0, 0, '2012-01-01 00:00:00', '2012-01-01 00:00:00', '', '');
