// Stand-in backend data model: the classes the local Parse server's cloud code stores, created at
// start (parse-server's defined schemas) so that queries on a field no row has set yet still work.
// Other fields the client or the cloud code sets are added by Parse as they appear.
const t = type => ({ type });
const S = t('String'), N = t('Number'), B = t('Boolean'), A = t('Array'), D = t('Date'), O = t('Object');
const userPtr = { type: 'Pointer', targetClass: '_User' };
// Parse's usual open class permissions (object ACLs still apply); e-mail addresses stay hidden.
const open = ['find', 'count', 'get', 'create', 'update', 'delete', 'addField']
  .reduce((clp, op) => ({ ...clp, [op]: { '*': true } }), { protectedFields: { '*': [] } });

const classes = [
  { className: '_User', fields: {
    profileName: S, phone: S, country: S, avatar: N, premiumAvatar: N, age: N, female: B, aboutMe: S,
    rating: N, antiKarma: N, antiTokens: N, msgCount: N, minKarma: N, isAdmin: B, isVIP: B, blessed: B,
    acceptRandoms: B, getRandoms: B, showOnline: B, accessories: A, purchases: A, artifacts: A, blockedBy: A,
    userLangs: A, likesFemale: B, likesMale: B, color: N, delete: B, pvtChannelId: S, humanLink: S,
    more: { type: 'Pointer', targetClass: 'More' },
  }, classLevelPermissions: { ...open, protectedFields: { '*': ['email'] } } },
  // Chats: private (founder + guest) or groups (public or not) with members, moderators in groupAdmins.
  { className: 'Dialogues', fields: {
    founderId: S, foundername: S, founderAvatar: N, guestId: S, guestname: S, guestAvatar: N,
    name: S, description: S, private: B, public: B, secret: B, random: B, anonymous: B, acceptRandoms: B,
    members: A, groupAdmins: A, leftBy: A, lang: A, flags: N, humanLink: S,
    lastmessage: S, lastSenderId: S, lastSuper: B, messageCount: N, accepted: B,
  } },
  { className: 'Messages', fields: {
    dialogue: S, receiver: S, senderId: S, sendersName: S, avatar: N, blessed: B, color: N, accessories: A,
    message: S, photo: t('File'), antiFlood: B, dummyId: S, anonymous: B, deleted: B, lovers: A, shares: N,
    translations: O,
  } },
  // "blocked" is the banned user, "user" the scope: "all" or a dialogue id.
  { className: 'Bans', fields: {
    blocked: S, user: S, endsAt: D, admin: S, adminName: S, reason: S, dialogueId: S, messageId: S,
    lastmessage: S, appeal: S,
  } },
  { className: 'Mates', fields: { sender: userPtr, receiver: userPtr, accepted: B, rejected: B } },
  { className: 'Complaints', fields: {
    reporter: S, violatorId: S, dialogueId: S, messageId: S, private: B, reason: S,
  } },
  { className: 'Receipts', fields: { user: S, product: S, receiptData: S, orderId: S, data: S, verified: B } },
  { className: 'More', fields: { favorites: A } },
  // A user's rating of a dialogue in one rating round.
  { className: 'ChatRatings', fields: { dialogueId: S, user: S, round: N, rating: N, chattingTime: N } },
  // When a user last read a dialogue (fetched its messages).
  { className: 'Reads', fields: { user: S, dialogueId: S, readAt: D } },
];

module.exports = classes.map(c => ({ classLevelPermissions: open, ...c }));
