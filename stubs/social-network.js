// Stand-in for the Facebook Graph API and the VK API: answers only the two requests that
// helpers.SocialGrabber makes, from the users in social-users.json beside it, looked up by access token.
//   Facebook:  GET <url>/me?fields=...&access_token=T             (profile, friends, subscribers, posts)
//   VKontakte: GET <url>/method/execute.getUserState?access_token=T (user, friends, followers, wall)
// An unknown token gets the network's error with an error status.
// Usage: node social-network.js PORT... (listens on 127.0.0.1, on each port given)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'social-users.json'), 'utf8'));

function byId(users) {
  return Object.fromEntries(users.map((user) => [user.id, user]));
}

function facebookProfile(user) {
  return { id: user.id, name: user.name, gender: user.gender, locale: user.locale, email: user.email,
           picture: { data: { url: user.picture } } };
}

function facebookMe(user, users) {
  return Object.assign(facebookProfile(user), {
    friends: { data: user.friends.map((id) => facebookProfile(users[id])) },
    subscribers: { data: user.subscribers.map((id) => facebookProfile(users[id])) },
    posts: { data: user.posts.map((post, index) => ({
      id: user.id + '_' + (index + 1),
      likes: { data: [], summary: { total_count: post.likes } },
      comments: { data: post.comments.map((comment) => ({ from: { id: comment.from, name: users[comment.from].name },
                                                          like_count: comment.likes })) },
    })) },
  });
}

function vkontakteProfile(user) {
  const [firstName, ...lastName] = user.name.split(' ');
  return { id: Number(user.id), first_name: firstName, last_name: lastName.join(' '),
           sex: user.gender === 'female' ? 1 : user.gender === 'male' ? 2 : 0, photo_100: user.picture };
}

function vkontakteList(items) {
  return { count: items.length, items };
}

function vkontakteUserState(user, users) {
  return { response: {
    user: vkontakteProfile(user),
    friends: vkontakteList(user.friends.map((id) => vkontakteProfile(users[id]))),
    followers: vkontakteList(user.subscribers.map((id) => vkontakteProfile(users[id]))),
    wall: vkontakteList(user.posts.map((post, index) => ({
      id: index + 1, owner_id: Number(user.id), likes: { count: post.likes },
      comments: vkontakteList(post.comments.map((comment) => ({ from_id: Number(comment.from), likes: { count: comment.likes } }))),
    }))),
  } };
}

const networks = {
  Facebook: { users: byId(data.Facebook), render: facebookMe, refusal: [400, { error: {
    message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } }] },
  Vkontakte: { users: byId(data.Vkontakte), render: vkontakteUserState, refusal: [401, { error: {
    error_code: 5, error_msg: 'User authorization failed: invalid access_token.' } }] },
};

function answer(response, status, body) {
  response.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  response.end(JSON.stringify(body));
}

function handle(request, response) {
  const url = new URL(request.url, 'http://localhost');
  const network = url.pathname.endsWith('/me') ? networks.Facebook
    : url.pathname.endsWith('/method/execute.getUserState') ? networks.Vkontakte : null;
  if (request.method !== 'GET' || network === null) {
    return answer(response, 404, { error: { message: 'Unknown request: ' + request.method + ' ' + url.pathname } });
  }
  const token = url.searchParams.get('access_token');
  const user = Object.values(network.users).find((each) => each.token !== undefined && each.token === token);
  if (user === undefined) {
    return answer(response, ...network.refusal);
  }
  answer(response, 200, network.render(user, network.users));
}

for (const port of new Set(process.argv.slice(2))) {
  http.createServer(handle).listen(Number(port), '127.0.0.1');
}
