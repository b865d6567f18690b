package app.model;

import app.util.Ref;

public interface Timer2 extends Base {
	Ref getRef();

	int getInterval();
}// interface Timer2
