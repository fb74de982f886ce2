/*
 * Listens to each bus GPS point and derives line events from it for registered listeners. For
 * every point, handleBusGps updates a per-bus distance tracker, feeds GPS listeners and tracks one
 * area. Then, for buses assigned to a line, it checks leaving or returning to the line and
 * reaching or leaving stops, switching direction when needed. Per-bus state lives in BusState
 * values under fixed keys. Line, direction and driver come from GPS_BUS_STATE in init, and line
 * and direction are written back on switches and in close.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.sgeo.geo.Scope;
import cn.lanvalia.util.sgeo.geo.ScopeGroup;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;
import cn.lanvalia.util.sgeo.gps.BusFactory;
import cn.lanvalia.util.sgeo.gps.BusState;
import cn.lanvalia.util.sgeo.gps.IBusGpsListener;
import cn.lanvalia.util.sgeo.gps.IGps;
import cn.lanvalia.util.sgeo.line.imp.BusstopState;
import cn.lanvalia.util.sgeo.line.imp.LineBusstop;
import cn.lanvalia.util.sgeo.line.imp.LineSide;
import cn.lanvalia.util.sgeo.line.imp.LowLineFactory;
import cn.lanvalia.util.sgeo.line.imp.Lowline;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

/**
 * 线路事件检测
 */
@Deprecated
public class LineEventChecker implements IBusGpsListener, ISwitchBusLineActions {
	private static final long serialVersionUID = 1L;
	private Set<ILineEventListener> lineEventListenerSet = new HashSet<ILineEventListener>(); 
	public void addLineEventListener(ILineEventListener listener){
		lineEventListenerSet.add(listener);
	}
	/**
	 * Created in the constructor, so addGpsListener works before init.
	 */
	private Set<IGpsListener> gpsListenerSet;
	public void addGpsListener(IGpsListener listener){
		gpsListenerSet.add(listener);
	}
	/**
	 * The Properties argument is not read. ds and lowlineFactory stay null until init, and
	 * handleBusGps returns at once while ds is null.
	 */
	public LineEventChecker(Properties pro){
		lineEventListenerSet.add(new SampleLineEventListener());
		gpsListenerSet = new HashSet<IGpsListener>();
		this.ds = null;
		this.lowlineFactory = null;
	}
	DataSource ds;
	LowLineFactory lowlineFactory;

	@Override
	public void config(Properties props){
	}
	/**
	 * The steps run in this order: the scope factory gets the data source, lines are loaded, then
	 * the stored bus rows are applied to BusFactory. This must run before points arrive, because
	 * handleBusGps relies on lowlineFactory.
	 */
	public void init(DataSource ds) throws SQLException{
		ScopeGroupFactory scopeFact = ScopeGroupFactory.of();
		scopeFact.connectionFactory(ds);
		this.ds = ds;
		lowlineFactory = new LowLineFactory(ds);
		lowlineFactory.load();
		try(Connection conn = ds.getConnection()){
			loadBusState(conn);
		}
	}
	/**
	 * Returns null before init, so close then skips saving.
	 */
	private Connection getConn() throws SQLException{
		if(this.ds==null) return null;
		return this.ds.getConnection();
	}
	public void close(){
		try(Connection conn = getConn()){
			if(conn!=null)saveBusState(conn);
		}catch(SQLException ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Keys under which per-bus objects are kept in BusState values.
	 */
	private static String GPS_DIS_KEY = "GPS_DIS_KEY";
	private static String LAST_BUSSTOP_KEY = "LAST_BUSSTOP_KEY";
	private static String LAST_AREA_KEY = "LAST_AREA_KEY";
	@Override
	public void handleBusGps(long busId, IGps gps, IConnContext gpsCxt) {
		Connection conn = null;
		try{
			if(this.ds == null)return ;
			conn = this.ds.getConnection();
			if(conn == null) return ;
			LocalDateTime packTime = gps.getTime();
			InetSocketAddress clientAddr = gpsCxt.getClientAddr();
			BusState bus = BusFactory.getInstance().getBus(busId);
			long lowlineId = bus.getLowlineId();
			long driverId = bus.getDriverId();
			// The tracker is created lazily on a bus's first point and then reused, so its anchor
			// carries over between calls.
			IGpsDis gpsDis = (IGpsDis)bus.getValue(GPS_DIS_KEY);
			if(gpsDis == null){
				gpsDis = new GpsIntervalDis();
				bus.setValue(GPS_DIS_KEY, gpsDis);
				System.out.println("getGpsDis0: " + busId+", new GpsDis" + gpsDis);
			}
			gpsDis.pushGps(gps);
			// Holds the latest interval distance, or 0 after a restart or a stationary point.
			bus.setValue("GPS_DIS", gpsDis.getDistance());
			LineUpDown upDown = bus.upDown();
			for(IGpsListener gpslist :  gpsListenerSet){
				gpslist.handleBusGps(bus, gps, gpsCxt);
			}
			
			// Area handling has its own try, so a failure here still lets the line checks run.
			try{
				// 区域事件
				AreaReachEventContext areaEventContext = (AreaReachEventContext)bus.getValue(LAST_AREA_KEY);
				if(areaEventContext==null){//没有区域信息就计算区域信息
					// Takes the first scope of the CHANG group containing the point. When none
					// does, nothing is stored and the next point searches again.
					Scope nextScopeInfo = ScopeGroupFactory.of().group(ScopeGroup.CHANG_GROUPID).firstInside(gps);
					if(nextScopeInfo == null) {
						
					}else{
						long changId = nextScopeInfo.num1();
						areaEventContext = new AreaReachEventContext( nextScopeInfo, gps);
						bus.setValue(LAST_AREA_KEY, areaEventContext);
						for(ILineEventListener lis : lineEventListenerSet){
							lis.reachArea(busId, gps, changId, areaEventContext);
						}
					}
				}else{//否则看看是否仍在那区域中
					// Only one area is remembered. Leaving it clears the key, so moving straight
					// into another area fires leaveArea on this point and reachArea on the next
					// one.
					Scope scopeInfo = areaEventContext.getScopeInfo();
					boolean inside = scopeInfo.inside(gps);
					if(!inside){
						long changId = scopeInfo.num1();
						for(ILineEventListener lis : lineEventListenerSet){
							lis.leaveArea(busId, gps, changId, areaEventContext);
						}
						bus.setValue(LAST_AREA_KEY, null);						
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Buses with no line (id ≤ 0) get only distance, GPS listener and area handling.
			if(lowlineId<=0) {
				return;
			}
			Lowline lowline = lowlineFactory.getLowLine(lowlineId);
			LineSide lineSide = lowline.getLineSide(upDown);
			BusstopState busstopState = (BusstopState)bus.getValue(LAST_BUSSTOP_KEY);
			if(busstopState==null){
				busstopState = new BusstopState();
				bus.setValue(LAST_BUSSTOP_KEY, busstopState);
			}
			LineBusstop lastBusstop = busstopState.getBusstop();
			//先看是否离开线路
			if(lowline.existLineScope(conn)){
				IGps leaveLineFromGps = bus.getLeaveLineGps();
				boolean nextGpsInside = lowline.inside(gps,conn); 
				ILeaveLineContext leaveLineEvent = new MyLineEventContext(lowline, lineSide, lastBusstop, driverId, gpsCxt);
				if(leaveLineFromGps==null){ 
					if(!nextGpsInside){
						for(ILineEventListener lis : lineEventListenerSet){
							lis.leaveLine(packTime, busId, lowlineId, upDown, leaveLineEvent);
						}
						//本来在内，现在跑到外面去了
						bus.setLeaveLineGps(gps);
					}	
				}else{
					if(nextGpsInside){
						int seconds = (int)Duration.between(leaveLineFromGps.getTime(), gps.getTime()).getSeconds(); 
						for(ILineEventListener lis : lineEventListenerSet){
							lis.backLine(packTime, busId, lowlineId, upDown, seconds, leaveLineEvent);
						}
						//本来在外，现在从外面回来了
						bus.setLeaveLineGps(null);
					}
				}
			}
			// While the bus is at a stop, only leaving is checked; a new stop is looked for only
			// after the bus has left.
			if(busstopState.isInBusstop()){
				LineBusstop curBusstop = lastBusstop;
				if(!curBusstop.inside(gps,conn)){
					LocalDateTime fromTime = busstopState.getFromTime();
					int busstopSerial = lineSide.getBusstopSerial(curBusstop);
					long busstopId = curBusstop.getBusstopId();
					int seconds = busstopState.leaveBusstop(curBusstop, gps);
					IReachBusstopContext reachBusstopEvent = new MyLineEventContext(lowline, lineSide, curBusstop, driverId, gpsCxt);
					for(ILineEventListener lis : lineEventListenerSet){
						lis.leaveBusstop(packTime, busId, lowlineId, upDown, busstopSerial, busstopId, seconds, reachBusstopEvent);
					}
				}
			}else{//在站外

				//检查到达哪个站点
				LineBusstop nextBusstop = lineSide.checkNextBusstop(gps, bus.getBusstopSerial(), conn);
				// Skipping the stop just left keeps one stop from being reported twice in a row.
				if(nextBusstop!=null && nextBusstop!=lastBusstop){
					System.out.println("reach " + nextBusstop +", " + gps);
					LineBusstop curBusstop = nextBusstop;
					busstopState.reachBusstop(curBusstop, gps);
					int busstopSerial = lineSide.getBusstopSerial(curBusstop);
					long busstopId = curBusstop.getBusstopId();
					// This is -1 when there was no earlier stop, so the first stop found always
					// counts as moving forward. Example: last 5, new 2 switches side; new 7 fires
					// reachBusstop; an equal serial fires nothing, but the stop state has still
					// moved to the new stop.
					int lastBusstopSerial = lastBusstop!=null ? lastBusstop.getBusstopSerial():-1;
					// A lower serial means the bus is running the other direction. The side
					// switches without a reach event, and the stop state is cleared. This switch
					// is not written to the database, unlike the final-stop case.
					if(busstopSerial < lastBusstopSerial){
						//go to next line side
						LineSide newLineSide = lowline.getNextLineSide(lineSide);
						bus.switchLine(lowline.id(), newLineSide.upDown());
						bus.setValue(LAST_BUSSTOP_KEY, null);
					}else if(busstopSerial > lastBusstopSerial){
						IReachBusstopContext reachBusstopEvent = new MyLineEventContext(lowline, lineSide,  curBusstop,  driverId,  gpsCxt);
						for(ILineEventListener lis : lineEventListenerSet){
							lis.reachBusstop(packTime, busId, lowlineId, upDown, busstopSerial, busstopId, reachBusstopEvent);
						}
						//到达终点站，自动切换方向
						if(lineSide.isFinalBusstop(busstopSerial)){
							LineUpDown newUp = lowline.getNextLineSide(lineSide).upDown();
							bus.switchLine(lowline.id(), newUp);
							bus.setValue(LAST_BUSSTOP_KEY, null);
							saveBusLine(conn, busId, lowlineId, newUp, gps.getTime());
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(conn!=null){
				try { conn.close(); } catch (SQLException e) {}
			}
		}
		
	}

	@Override
	public void registed() {
	}

	@Override
	public void unregisted() {
	}

	@Override
	public boolean switchBusLine(long busId, long lowlineId, LineUpDown upDown) {
		BusState bus = BusFactory.getInstance().getBus(busId);
		LineSide lineSide = lowlineFactory.getLineSide(lowlineId, upDown);
		if(lineSide!=null){
			bus.switchLine(lowlineId, upDown);
			Connection conn = null;
			try{
				conn = ds.getConnection();
				saveBusLine(conn, busId, lowlineId,upDown,LocalDateTime.now());
			}catch(SQLException ex){
				ex.printStackTrace();
			}finally{
				LanvaliaUtil.Close(conn);
			}
			return true;
		}
		return false;
		
	}
	@Override
	public boolean switchBusDriverId(long busId, long driverId) {
		BusState bus = BusFactory.getInstance().getBus(busId);
		bus.setDriverId(driverId);
		Connection conn = null;
		try{
			conn = ds.getConnection();
			saveDriverId(conn, busId,driverId);
        }catch(SQLException ex){
			ex.printStackTrace();
		}finally{
			LanvaliaUtil.Close(conn);
		}
		return true;
	}
	
	/**
	 * Rows are applied in bus-number order. UPDOWN is read through LineUpDown.parse, which matches
	 * the ordinal written by saveBusLine (0 up, 1 down). Each row sets the line, direction and
	 * driver of BusFactory's BusState.
	 */
	private void loadBusState(Connection connection) throws SQLException{
		DbUtil.ExecuteQuery(connection, "SELECT * FROM GPS_BUS_STATE ORDER BY BUS_NO", (rs, rowIndex)->{
			long busId = rs.getLong("BUS_NO");
			long lowlineId = rs.getLong("LOWLINE_NO");
			int updown = rs.getInt("UPDOWN");
			long driverId = rs.getLong("DRIVER_NO");
			rs.getTimestamp("UTIME");
			rs.getDouble("GPS_DIS");
			
			LineUpDown upDown = LineUpDown.parse(updown);
	        BusState busState = BusFactory.getInstance().getBus(busId);
	        busState.switchLine(lowlineId, upDown);
	        busState.setDriverId(driverId);
		});
		for(BusState state: BusFactory.getInstance().getIterator()){
			
		}
		
	}
	/**
	 * Tries an update first and inserts only when no row matched, so each bus keeps a single row.
	 * Then it commits.
	 */
	private void saveBusLine(Connection conn, long busId, long lowlineId, LineUpDown upDown, LocalDateTime time) throws SQLException{
		int updown = upDown.ordinal();
		int cnt = DbUtil.ExecuteUpdate(conn, "update gps_bus_state set lowline_no=?, updown=?, utime=? where bus_no=? ", lowlineId, updown, Timestamp.valueOf(time), busId);
		if(cnt==0){
			DbUtil.ExecuteUpdate(conn, "insert into gps_bus_state(bus_no, lowline_no, updown, utime) values(?, ?, ?, ?) ", busId, lowlineId, updown, Timestamp.valueOf(time));
		}
		LanvaliaUtil.Commit(conn);
	}
	private void saveDriverId(Connection conn, long busId, long driverId) throws SQLException{
		DbUtil.ExecuteUpdate(conn, "update gps_bus_state set driver_no=? where bus_no=? ", driverId, busId);
		LanvaliaUtil.Commit(conn);
	}	
	/**
	 * Writes every bus known to BusFactory, each stamped with the current time and committed one
	 * by one.
	 */
	private void saveBusState(Connection conn) throws SQLException{
		for(BusState bus: BusFactory.getInstance().getIterator()){
			saveBusLine(conn, bus.getBusId(), bus.getLowlineId(), bus.upDown(), LocalDateTime.now());
		}
	}
	/**
	 * Event context that combines a snapshot of the line, side, stop and driver with values
	 * delegated to the GPS connection context. nextBusstop holds the last stop for leave/back-line
	 * events and the current stop for stop events.
	 */
	static class MyLineEventContext implements IReachBusstopContext, ILeaveLineContext{
		private static final long serialVersionUID = 1L;
		Lowline lowline;
		LineSide lineSide;
		LineBusstop nextBusstop;
		long driverId = 0;
		IConnContext gpsCxt;
		private MyLineEventContext(Lowline lowline, LineSide lineSide, LineBusstop nextBusstop, long driverId, IConnContext gpsCxt) {
			this.lowline = lowline;
			this.lineSide = lineSide;
			this.nextBusstop = nextBusstop;
			this.driverId = driverId;
			this.gpsCxt = gpsCxt;
		}
		@Override
		public LineBusstop getBusstop() {
			return this.nextBusstop;
		}
		@Override
		public Lowline getLowline() {
			return lowline;
		}
		@Override
		public LineUpDown upDown() {
			return lineSide.upDown();
		}
		@Override
		public LineSide getLineSide() {
			return lineSide;
		}
		@Override
		public long getBusId() {
			return gpsCxt.getBusId();
		}
		@Override
		public long getDriverId() {
			return this.driverId;
		}
		@Override
		public InetSocketAddress getClientAddr() {
			return gpsCxt.getClientAddr();
		}
		@Override
		public long getTime() {
			return gpsCxt.getTime();
		}
		@Override
		public IGps getGps() {
			return gpsCxt.getGps();
		}
		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("backLine: ")
					.append(lowline.id()).append(", ")
					.append(lineSide.upDown()).append(", ")
					.append(this.nextBusstop).append(", ")
					.append(this.gpsCxt);
			return builder.toString();
		}
		@Override
		public Object getProperty(Object key) {
			return gpsCxt.getProperty(key);
		}
		@Override
		public void setProperty(Object key, Object val) {
			gpsCxt.setProperty(key, val);
		}
	}
	static class SampleLineEventListener implements ILineEventListener{
		private static final long serialVersionUID = 1L;
		@Override
		public void reachBusstop(LocalDateTime time, long busId, long lowlineId, LineUpDown upDown, int busstopSerial,
				long busstopId, IReachBusstopContext cxt) {
			StringBuilder builder = new StringBuilder();
			builder.append("reachBusstop: ")
				.append(time).append(", ").append(busId).append(", ")
				.append(lowlineId).append(", ").append(upDown).append(", ")
				.append(busstopSerial).append(", ").append(busstopId).append(", ").append(cxt);
		}

		@Override
		public void leaveBusstop(LocalDateTime time, long busId, long lowlineId, LineUpDown upDown, int busstopSerial,
				long busstopId, int seconds, IReachBusstopContext cxt) {
			StringBuilder builder = new StringBuilder();
			builder.append("leaveBusstop: ")
				.append(time).append(", ").append(busId).append(", ")
				.append(lowlineId).append(", ").append(upDown).append(", ")
				.append(busstopSerial).append(", ").append(busstopId).append(", ")
				.append(seconds).append(", ").append(cxt);
		}

		@Override
		public void leaveLine(LocalDateTime time, long busId, long lowlineId, LineUpDown upDown, ILineEventContext cxt) {
			StringBuilder builder = new StringBuilder();
			builder.append("leaveLine: ")
				.append(time).append(", ").append(busId).append(", ")
				.append(lowlineId).append(", ").append(upDown).append(", ").append(cxt);
		}		
		@Override
		public void backLine(LocalDateTime time, long busId, long lowlineId, LineUpDown upDown, int seconds, ILineEventContext cxt) {
			StringBuilder builder = new StringBuilder();
			builder.append("backLine: ")
				.append(time).append(", ").append(busId).append(", ")
				.append(lowlineId).append(", ").append(upDown).append(", ")
				.append(seconds).append(", ").append(cxt);
		}

		@Override
		public void reachArea(long busId, IGps gps, long changId, IAreaReachEventContext areaEventContext) {
		}

		@Override
		public void leaveArea(long busId, IGps gps, long changId, IAreaReachEventContext areaEventContext) {
		}
		
	}
	/**
	 * Remembers the entered scope and the point of entry; the reach time is that point's time.
	 */
	private static class AreaReachEventContext implements IAreaReachEventContext{
		private static final long serialVersionUID = 1L;
		Scope scopeInfo;
		private final IGps reachGps;
		private AreaReachEventContext(Scope scopeInfo, IGps gps) {
			this.scopeInfo = scopeInfo;
			this.reachGps = gps;
		}
		@Override
		public Scope getScopeInfo() {
			return scopeInfo;
		}
		@Override
		public LocalDateTime getReachTime() {
			return this.reachGps.getTime();
		}
	}
}
