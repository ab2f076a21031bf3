// Stand-in backend: entry of the cloud code that the local Parse server (stubs/parse-server.js)
// loads in place of the app's real backend. Each file says which functions it holds.
require('./users');
require('./chats');
require('./store');
require('./translate');
