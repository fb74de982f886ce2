-- Tables read and written by cn.lanvalia.util (Oracle DDL, also runs on H2 in MODE=Oracle).
-- The PK_SCOPE procedures called by AreaEventChecker and AreaOverspeedChecker belong to the host database.

-- Scope (geo fence) headers, read by ScopeGroupFactory. SCOPE_GROUP: 1 bus stops, 2 line fences
-- (EXT_NUM1 = LOWLINE_NO), 3 depots, 4 overspeed areas (EXT_NUM1..EXT_NUM2 = allowed speed), 5 city areas.
CREATE TABLE GPS_SCOPE_HEADER (
    SCOPE_NO        NUMBER(19)      NOT NULL,
    SCOPE_NAME      VARCHAR2(100),
    SCOPE_GROUP     NUMBER(19)      NOT NULL,
    EXT_NUM1        NUMBER(19)      DEFAULT 0,
    EXT_NUM2        NUMBER(19)      DEFAULT 0,
    SCOPE_DISABLE   NUMBER(1)       DEFAULT 0 NOT NULL,
    CONSTRAINT PK_GPS_SCOPE_HEADER PRIMARY KEY (SCOPE_NO)
);

-- Polygon points of a scope in SERIAL order; GEO_L longitude, GEO_B latitude, in degrees.
CREATE TABLE GPS_SCOPE_DETAIL (
    SCOPE_NO        NUMBER(19)      NOT NULL,
    SERIAL          NUMBER(10)      NOT NULL,
    GEO_L           NUMBER(12,8)    NOT NULL,
    GEO_B           NUMBER(12,8)    NOT NULL,
    CONSTRAINT PK_GPS_SCOPE_DETAIL PRIMARY KEY (SCOPE_NO, SERIAL)
);

-- Line and direction of each bus, kept by LineEventChecker. UPDOWN: 0 up, 1 down.
CREATE TABLE GPS_BUS_STATE (
    BUS_NO          NUMBER(19)      NOT NULL,
    LOWLINE_NO      NUMBER(19),
    UPDOWN          NUMBER(1),
    DRIVER_NO       NUMBER(19),
    UTIME           DATE,
    GPS_DIS         NUMBER(12,3),
    CONSTRAINT PK_GPS_BUS_STATE PRIMARY KEY (BUS_NO)
);

-- Stops of each side of a line, read by LowLineFactory. UPDOWN: 0 up, 1 down; SERIAL from 1;
-- BUSSTOP_NO is the SCOPE_NO of the stop's area (SCOPE_GROUP 1).
CREATE TABLE GPS_LOWLINE_BUSSTOP (
    LOWLINE_NO      NUMBER(19)      NOT NULL,
    UPDOWN          NUMBER(1)       NOT NULL,
    SERIAL          NUMBER(10)      NOT NULL,
    BUSSTOP_NO      NUMBER(19)      NOT NULL,
    CONSTRAINT PK_GPS_LOWLINE_BUSSTOP PRIMARY KEY (LOWLINE_NO, UPDOWN, SERIAL)
);

-- Packs to send to buses, scanned by RowIdDbSendPackScanner, which marks rows by ROWID.
-- ACK_CODE -2 marks an expired pack.
CREATE TABLE EXT_PACK_SEND_QUEUE (
    TARGET_NO           NUMBER(19)      NOT NULL,
    PACK_BODY           VARCHAR2(4000)  NOT NULL,
    ISSUE_TIME          TIMESTAMP       DEFAULT SYSTIMESTAMP NOT NULL,
    SEND_EXPIRED_TIME   TIMESTAMP       NOT NULL,
    EXT_WAIT_ACK        NUMBER(1)       DEFAULT 0 NOT NULL,
    LOAD_TIME           TIMESTAMP,
    SENT_TIME           TIMESTAMP,
    TRY_COUNT           NUMBER(10)      DEFAULT 0 NOT NULL,
    ACK_TIME            TIMESTAMP,
    ACK_CODE            NUMBER(10)
);
