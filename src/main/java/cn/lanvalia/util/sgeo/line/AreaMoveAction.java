/*
 * Marks entering (code 0) or leaving (code 1) an area; getValue returns that fixed code.
 */
package cn.lanvalia.util.sgeo.line;

public enum AreaMoveAction {
	ENTER(0){
		
	},
	LEAVE(1){
		
	};

	AreaMoveAction(int val){
		this.val = val;
	}
	int val;

	public int getValue() {
		return val;
	}
}
