// Stand-in backend data: the in-app catalogue of the local Parse server's cloud code (avatars,
// accessories, sticker sets), also used by the asset stand-in to list its placeholder files.
const ACCS_VERSION = 1;
const PLACES = [['head', 'acc_hat', 'h'], ['eye', 'acc_eyes', 'e'], ['custom', 'acc_mouth', 'c']];
// Six accessories per place; the first of each is free, the others cost 100 karma per step.
const ACCESSORIES = PLACES.flatMap(([place, slot, code]) => [1, 2, 3, 4, 5, 6].map(n => ({
  id: String(n), code: code + n, place, slot, accsVersion: ACCS_VERSION,
  prices: { karma: (n - 1) * 100, tokens: n - 1 },
})));
const CLASSES = [
  { idx: '1', color: '#9e9e9e', title: 'Common' },
  { idx: '2', color: '#2196f3', title: 'Rare' },
  { idx: '3', color: '#ff9800', title: 'Legendary' },
];
const AVATARS = Array.from({ length: 12 }, (_, i) => ({
  idx: String(i + 1), color: CLASSES[Math.floor(i / 4)].idx, priceKarma: i < 4 ? 0 : (i + 1) * 50, stickersCount: 0,
}));
const STICKERS = [
  { idx: 'smiles', items: ['smiles:1', 'smiles:2', 'smiles:3', 'smiles:4'], priceKarma: 0, priceTokens: 0 },
  { idx: 'cats', items: ['cats:1', 'cats:2', 'cats:3', 'cats:4'], priceKarma: 300, priceTokens: 3 },
];

module.exports = { ACCS_VERSION, PLACES, ACCESSORIES, CLASSES, AVATARS, STICKERS };
