-- Results database, version 3
CREATE TABLE version (
    value INTEGER
);
INSERT INTO version (value) VALUES (3);

CREATE TABLE images (
    imageid INTEGER PRIMARY KEY AUTOINCREMENT,
    experimentid INTEGER,
    dirname TEXT,
    filename TEXT,
    scale REAL,
    date INTEGER
);

CREATE TABLE groups (
    groupid INTEGER PRIMARY KEY AUTOINCREMENT,
    imageid INTEGER,
    regionid INTEGER,
    startx INTEGER,
    starty INTEGER,
    endx INTEGER,
    endy INTEGER,
    label TEXT
);

CREATE TABLE roots (
    rootid INTEGER PRIMARY KEY AUTOINCREMENT,
    groupid INTEGER,
    len REAL,
    label TEXT,
    xpoints BLOB,
    ypoints BLOB
);
