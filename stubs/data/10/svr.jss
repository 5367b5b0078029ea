// Placeholder of the platform script that the update fetches every time (stored as svr.js).
var SVR = { pf: 15 };
