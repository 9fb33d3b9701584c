#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here.

It answers every call the app makes (POST /<name>.php, form-encoded, a JSON object with status 1 on
success or status 0 with an errormessage) from the request, its own per-user state and a data file,
over HTTPS with a self-signed certificate for 127.0.0.1 and localhost that it makes with openssl on
first start. It also serves the pictures and icons its answers name, as plain placeholder images.

    python3 stubs/server/server.py [--port 8443] [--data stubs/server/data.json] [--cert-dir DIR]
"""
import argparse
import datetime
import html
import json
import os
import ssl
import struct
import subprocess
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
GAME_FLAGS = {1: 'notifyboledo', 2: 'notifylottery', 3: 'notifypick3', 4: 'notifyfantasy5'}
SETTING_FLAGS = ['notify'] + list(GAME_FLAGS.values())
DEVICE_FIELDS = ['os', 'osversion', 'appversion', 'screendensity', 'screendpi', 'screenheight', 'screenwidth',
                 'updatemode']


class Failure(Exception):
    """Ends a call with status 0 and this message."""


class Backend:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.users = {}
        self.stories = {s['storyid']: dict(s) for s in data['stories']}
        self.locations = {l['locationid']: l for l in data['locations']}
        self.newest_day = max(self.when(s['date']).date() for s in data['stories'])
        self.log = []

    # ---- helpers -------------------------------------------------------------------------
    @staticmethod
    def need(params, *names):
        for name in names:
            if name not in params:
                raise Failure('Missing parameter: %s.' % name)
        return [params[name] for name in names]

    @staticmethod
    def number(value, name):
        try:
            return int(value)
        except ValueError:
            raise Failure('Invalid parameter: %s.' % name)

    def user(self, params):
        userid = self.number(self.need(params, 'userid')[0], 'userid')
        if userid not in self.users:
            raise Failure('Unknown user.')
        return self.users[userid]

    def story(self, params):
        storyid = self.number(self.need(params, 'storyid')[0], 'storyid')
        if storyid not in self.stories:
            raise Failure('This story could not be found.')
        return self.stories[storyid]

    def location(self, user, locationid):
        locationid = self.number(locationid, 'locationid')
        if locationid == 99:
            locationid = user['settings']['locationid']
        if locationid not in self.locations:
            raise Failure('Unknown location.')
        return self.locations[locationid]

    def game(self, params):
        gametype = self.number(self.need(params, 'gametype')[0], 'gametype')
        if str(gametype) not in self.data['numbergames']:
            raise Failure('Unknown game.')
        return gametype, self.data['numbergames'][str(gametype)]

    @staticmethod
    def page(items, params, size):
        pointer = Backend.number(Backend.need(params, 'pointer')[0], 'pointer')
        rows = items[pointer:pointer + size]
        following = pointer + len(rows)
        return rows, {'pointer': following, 'morerecords': 1 if following < len(items) else 0}

    @staticmethod
    def when(date):
        return datetime.datetime.strptime(date, '%Y-%m-%d %H:%M')

    def time_text(self, story):
        moment = self.when(story['date'])
        return moment.strftime('%b %d, %Y ') + moment.strftime('%I:%M %p').lstrip('0')

    def is_today(self, story):
        return self.when(story['date']).date() == self.newest_day

    def unread(self, user):
        return [m for m in user['messages'] if m['unread']]

    # ---- calls ---------------------------------------------------------------------------
    def update_user(self, p, base):
        details = dict(zip(DEVICE_FIELDS, self.need(p, *DEVICE_FIELDS)))
        answer = {'sharetext': self.data['sharetext'], 'debugmode': 0}
        if details['updatemode'] == '1':
            userid = max(self.users, default=0) + 1
            details['previoususerid'] = p.get('previoususerid', '') if p.get('useridexists') == '1' else ''
            self.users[userid] = {
                'userid': userid, 'device': details, 'token': '', 'tokenerror': '', 'bookmarks': [],
                'read': set(), 'games': {},
                'settings': dict({flag: 'N' for flag in SETTING_FLAGS}, notify='Y',
                                 locationid=self.data['defaultlocationid']),
                'messages': [dict(m, date=self.now(), unread=True) for m in self.data['welcomemessages']]}
            answer['userid'] = userid
        elif details['updatemode'] == '2':
            user = self.user(p)
            user['device'].update(details)
            answer['refreshdevicetoken'] = 0 if user['token'] else 1
        else:
            raise Failure('Invalid parameter: updatemode.')
        return answer

    def update_os_device_token(self, p, base):
        user = self.user(p)
        token = self.need(p, 'osdevicetoken')[0]
        user['tokenerror'] = p.get('osdevicetokenerror', '')
        if not token:
            raise Failure('No device token was received.')
        user['token'] = token
        return {}

    def log_message(self, p, base):
        message, code = self.need(p, 'message', 'code')
        self.log.append({'userid': p.get('userid', ''), 'code': code, 'message': message})
        print('log-message %s from user %s: %s' % (code, p.get('userid', '-'), message), file=sys.stderr, flush=True)
        return {}

    def story_row(self, user, story, base):
        return {'type': 1, 'storyid': story['storyid'], 'headline': story['headline'],
                'pictureurl': self.picture(base, story['picture'], story['picwidth'], story['picheight']),
                'picwidth': story['picwidth'], 'picheight': story['picheight'], 'time': self.time_text(story),
                'highlighttime': 1 if self.is_today(story) else 0,
                'hasbeenread': 1 if story['storyid'] in user['read'] else 0, 'views': '%d views' % story['views'],
                'highlightviews': 1 if story['views'] >= self.data['trendingviews'] else 0,
                'categoryid': story['categoryid'],
                'categorydescription': self.data['categories'][str(story['categoryid'])],
                'hasbeenbookmarked': 1 if story['storyid'] in user['bookmarks'] else 0}

    def load_main_news(self, p, base):
        user = self.user(p)
        term, category = self.need(p, 'searchterm', 'category')
        category = self.number(category, 'category')
        stories = sorted(self.stories.values(), key=lambda s: s['date'], reverse=True)
        if category == 90:
            stories.sort(key=lambda s: s['views'], reverse=True)
        elif category == 95:
            stories = [self.stories[storyid] for storyid in reversed(user['bookmarks'])]
        elif str(category) in self.data['categories']:
            stories = [s for s in stories if s['categoryid'] == category]
        elif category not in (0, 99):
            raise Failure('Unknown category.')
        term = term.strip().lower()
        if term:
            stories = [s for s in stories if term in s['headline'].lower() or term in s['body'].lower()]
        rows, answer = self.page(stories, p, self.data['newspagesize'])
        rows = [self.story_row(user, s, base) for s in rows]
        if category == 99 and not term and p['pointer'] == '0':
            for ad in self.data['ads']:
                rows.insert(ad['position'], {
                    'type': 7, 'headline': ad['headline'],
                    'pictureurl': self.picture(base, ad['picture'], ad['picwidth'], ad['picheight']),
                    'picwidth': ad['picwidth'], 'picheight': ad['picheight'], 'adclickurl': ad['adclickurl'],
                    'categorydescription': ad['categorydescription']})
            location = self.location(user, 99)
            current = location['current']
            rows.insert(0, {'type': 5, 'iconurl': self.picture(base, current['icon'], 64, 64),
                            'iconbgcolor': current['iconbgcolor'], 'temperature': current['temperature'],
                            'time': current['time'], 'text': '%s: %s' % (location['locationname'], current['summary'])})
        unread = len(self.unread(user))
        answer.update(newsarray=rows, unreadtexttype=2 if unread else 0,
                      unreadtext='You have %d unread message%s. Tap here to read.' % (unread, '' if unread == 1 else 's')
                      if unread else '')
        return answer

    def update_bookmark(self, p, base):
        user = self.user(p)
        story = self.story(p)
        flag = self.need(p, 'bookmarkflag')[0]
        if flag == 'Y' and story['storyid'] not in user['bookmarks']:
            user['bookmarks'].append(story['storyid'])
        elif flag == 'N' and story['storyid'] in user['bookmarks']:
            user['bookmarks'].remove(story['storyid'])
        elif flag not in ('Y', 'N'):
            raise Failure('Invalid parameter: bookmarkflag.')
        return {}

    def delete_all_bookmarks(self, p, base):
        user = self.user(p)
        if self.need(p, 'bookmarkflag')[0] != 'D':
            raise Failure('Invalid parameter: bookmarkflag.')
        count = len(user['bookmarks'])
        user['bookmarks'] = []
        return {'successmessage': 'Your %d bookmark%s deleted.' % (count, ' was' if count == 1 else 's were')}

    def load_story(self, p, base):
        user = self.user(p)
        story = self.story(p)
        story['views'] += 1
        user['read'].add(story['storyid'])
        return {'headline': story['headline'], 'time': self.time_text(story),
                'body': story['body'].replace('{server}', base),
                'highlighttime': 1 if self.is_today(story) else 0,
                'highlightviews': 1 if story['views'] >= self.data['trendingviews'] else 0,
                'pictureurl': self.picture(base, story['picture'], story['picwidth'], story['picheight']),
                'picturewidth': story['picwidth'], 'pictureheight': story['picheight'],
                'hasbeenbookmarked': '1' if story['storyid'] in user['bookmarks'] else '',
                'exttoopeninapp': self.data['exttoopeninapp'], 'views': '%d views' % story['views'],
                'categoryid': story['categoryid'],
                'categorydescription': self.data['categories'][str(story['categoryid'])],
                'commenttext': self.data['commenttext'], 'url': story['url'], 'footer': self.data['footer'],
                'notificationid': story['storyid']}

    def location_array(self):
        return [{'locationid': l['locationid'], 'locationname': l['locationname']} for l in self.data['locations']]

    def load_weather(self, p, base):
        user = self.user(p)
        location = self.location(user, self.need(p, 'locationid')[0])
        current = location['current']
        row = {'type': 1, 'iconurl': self.picture(base, current['icon'], 64, 64), 'iconbgcolor': current['iconbgcolor'],
               'temperature': current['temperature'], 'time': current['time']}
        row.update(zip(['noteone', 'notetwo', 'notethree', 'notefour', 'notefive', 'notesix', 'noteseven',
                        'noteeight'], current['notes']))
        rows = [row] + [{'type': 2, 'iconurl': self.picture(base, period['icon'], 64, 64),
                         'iconbgcolor': period['iconbgcolor'], 'temperature': period['temperature'],
                         'time': period['time'], 'text': period['text']} for period in location['periods']]
        rows.append({'type': 3, 'text': 'Tap here for the %d day forecast' % len(location['forecast'])})
        return {'locationid': location['locationid'], 'weatherarray': rows, 'locationarray': self.location_array()}

    def load_forecast(self, p, base):
        user = self.user(p)
        location = self.location(user, self.need(p, 'locationid')[0])
        rows = []
        for day in location['forecast']:
            row = {key: day[key] for key in ('date', 'summary', 'iconbgcolor', 'temperaturemax', 'temperaturemin')}
            row['iconurl'] = self.picture(base, day['icon'], 64, 64)
            row.update(zip(['noteone', 'notetwo', 'notethree', 'notefour'], day['notes']))
            rows.append(row)
        return {'forecastarray': rows}

    def load_messages(self, p, base):
        user = self.user(p)
        messages = list(reversed(user['messages']))
        rows, answer = self.page(messages, p, self.data['messagespagesize'])
        unread = [m['unread'] for m in rows]
        rows = [{'type': 1, 'sentby': m['sentby'], 'date': m['date'], 'text': m['text']} for m in rows]
        if any(unread):
            count = unread.count(True)
            rows.insert(len(unread) - unread[::-1].index(True), {'type': 5, 'text': 'New messages above'})
            rows.insert(unread.index(True), {'type': 4, 'text': '%d new message%s' % (count, '' if count == 1 else 's')})
        for message in messages[:answer['pointer']]:
            message['unread'] = False
        answer['messagesarray'] = rows
        return answer

    def submit_message(self, p, base):
        user = self.user(p)
        text = self.need(p, 'text')[0]
        if not text.strip():
            raise Failure('No message was entered.')
        user['messages'].append({'sentby': 'You', 'date': self.now(), 'text': text, 'unread': False})
        return {'successmessage': 'Your message was sent. We will reply as soon as we can.'}

    def load_about_us(self, p, base):
        self.user(p)
        return {'text': self.data['abouttext']}

    def load_setting(self, p, base):
        answer = dict(self.user(p)['settings'])
        answer['locationarray'] = self.location_array()
        return answer

    def update_setting(self, p, base):
        user = self.user(p)
        values = dict(zip(SETTING_FLAGS, self.need(p, *SETTING_FLAGS)))
        if any(value not in ('Y', 'N') for value in values.values()):
            raise Failure('Invalid notification setting.')
        values['locationid'] = self.location(user, self.need(p, 'locationid')[0])['locationid']
        user['settings'].update(values)
        return {'successmessage': 'Your settings were saved.'}

    def load_number_games(self, p, base):
        user = self.user(p)
        gametype, game = self.game(p)
        latest = game['results'][0]
        answer = {'lastresult': '<b>%s</b><br/><br/><big>%s</big>' % (html.escape(latest['gamedate']),
                                                                       html.escape(latest['result'])),
                  'sharetext': 'The latest %s result (%s): %s' % (game['name'], latest['gamedate'], latest['result']),
                  'notify': 'Y' if user['settings'][GAME_FLAGS[gametype]] == 'N' else '',
                  'footer': self.data['footer']}
        if game.get('showadmob'):
            answer['showadmob'] = game['showadmob']
        elif game.get('ad'):
            ad = game['ad']
            answer.update(adurl=self.picture(base, ad['picture'], ad['adwidth'], ad['adheight']), adtext=ad['adtext'],
                          adwidth=ad['adwidth'], adheight=ad['adheight'], adclicklink=ad['adclicklink'])
        return answer

    def load_number_game_history(self, p, base):
        self.user(p)
        gametype, game = self.game(p)
        rows, answer = self.page(game['results'], p, self.data['historypagesize'])
        answer['recordarray'] = rows
        return answer

    def update_receive_notifications(self, p, base):
        user = self.user(p)
        gametype, game = self.game(p)
        user['settings'][GAME_FLAGS[gametype]] = 'Y'
        return {}

    def load_fb_comments(self, p, base):
        """Answers an HTML page, not JSON."""
        self.user(p)
        story = self.story(p)
        comments = ''.join('<p><b>%s</b>: %s</p>' % (html.escape(c['name']), html.escape(c['text']))
                           for c in self.data['comments'].get(str(story['storyid']), [])) or '<p>No comments yet.</p>'
        return '<html><head><title>Comments</title></head><body><h2>%s</h2>%s</body></html>' % (
            html.escape(story['headline']), comments)

    @staticmethod
    def now():
        return datetime.datetime.now().strftime('%b %d, %Y %I:%M %p')

    @staticmethod
    def picture(base, name, width, height):
        return '%simages/%s.png?w=%d&h=%d' % (base, name, width, height) if name else ''

    def call(self, name, params, base):
        if name not in CALLS:
            return None
        handler = getattr(self, name.replace('-', '_'))
        with self.lock:
            try:
                if params.get('checkstring') != 'checkstring':
                    raise Failure('Invalid request.')
                answer = handler(params, base)
                return answer if isinstance(answer, str) else dict(answer, status=1)
            except Failure as failure:
                if name == 'load-fb-comments':
                    return '<html><body><p>%s</p></body></html>' % html.escape(str(failure))
                return {'status': 0, 'errormessage': str(failure)}


CALLS = {'update-user', 'update-os-device-token', 'log-message', 'load-main-news', 'update-bookmark',
         'delete-all-bookmarks', 'load-story', 'load-weather', 'load-forecast', 'load-messages', 'submit-message',
         'load-about-us', 'load-setting', 'update-setting', 'load-number-games', 'load-number-game-history',
         'update-receive-notifications', 'load-fb-comments'}


def placeholder_png(name, width, height):
    """A solid rectangle whose colour comes from the picture's name."""
    seed = zlib.crc32(name.encode())
    colour = bytes((64 + seed % 160, 64 + (seed >> 8) % 160, 64 + (seed >> 16) % 160))
    rows = (b'\0' + colour * width) * height

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    backend = None

    def answer(self, code, body, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return 'https://%s/' % self.headers.get('Host', '127.0.0.1')

    def do_POST(self):
        name = self.path.split('?')[0].strip('/')
        length = int(self.headers.get('Content-Length') or 0)
        form = urllib.parse.parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True)
        params = {key: values[0] for key, values in form.items()}
        try:
            result = self.backend.call(name[:-4] if name.endswith('.php') else '', params, self.base())
        except Exception as error:
            self.log_error('%s failed: %r', name, error)
            return self.answer(500, b'{"status":0,"errormessage":"Internal server error."}', 'application/json')
        if result is None:
            self.answer(404, b'{"status":0,"errormessage":"Unknown function."}', 'application/json')
        elif isinstance(result, str):
            self.answer(200, result.encode('utf-8'), 'text/html; charset=utf-8')
        else:
            self.answer(200, json.dumps(result).encode('utf-8'), 'application/json')

    def do_GET(self):
        path, _, query = self.path.partition('?')
        if not path.startswith('/images/'):
            return self.answer(404, b'Not found', 'text/plain')
        size = urllib.parse.parse_qs(query)
        width = min(int(size.get('w', ['64'])[0]) or 64, 2000)
        height = min(int(size.get('h', ['64'])[0]) or 64, 2000)
        self.answer(200, placeholder_png(path, width, height), 'image/png')

    def log_request(self, code='-', size='-'):
        pass


def certificate(cert_dir):
    cert, key = os.path.join(cert_dir, 'cert.pem'), os.path.join(cert_dir, 'key.pem')
    if not (os.path.exists(cert) and os.path.exists(key)):
        os.makedirs(cert_dir, exist_ok=True)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', key, '-out', cert,
                        '-days', '3650', '-subj', '/CN=localhost',
                        '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'], check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8443)
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    parser.add_argument('--cert-dir', default=os.path.join(HERE, '.cert'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as data:
        Handler.backend = Backend(json.load(data))
    cert, key = certificate(args.cert_dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('Stub server on https://127.0.0.1:%d/ (certificate %s)' % (args.port, cert), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
