CREATE TABLE users(user_id INTEGER PRIMARY KEY, username TEXT, email TEXT, first_name TEXT, last_name TEXT);
CREATE TABLE groups(group_id INTEGER PRIMARY KEY, group_name TEXT);
CREATE TABLE group_members(user_id INTEGER, group_id INTEGER);
CREATE TABLE resources(res_id INTEGER PRIMARY KEY, uri TEXT, owner_user_id INTEGER);
CREATE TABLE spo(s INTEGER, p INTEGER, o INTEGER, u INTEGER);
CREATE TABLE spl(s INTEGER, p INTEGER, l_lex TEXT, l_lang TEXT, l_dt TEXT, u INTEGER);
CREATE TABLE user_sharing(res_id INTEGER, user_id INTEGER);
CREATE TABLE group_sharing(res_id INTEGER, group_id INTEGER);
CREATE TABLE system_spl(s INTEGER, p TEXT, l_lex TEXT, l_lang TEXT, l_dt TEXT, u INTEGER);
INSERT INTO users VALUES(1, 'alice', 'alice@users.example', 'Alice', 'A'), (2, 'bob', 'bob@users.example', 'Bob', 'B'), (3, 'carol', 'carol@users.example', 'Carol', 'C');
INSERT INTO groups VALUES(1, 'team');
INSERT INTO group_members VALUES(2, 1), (9, 1);
INSERT INTO resources VALUES(1, 'pimo:aa:doc:D1', 1), (2, 'pimo:aa:topic:T1', 2), (3, 'http://www.w3.org/2000/01/rdf-schema#label', NULL),
  (4, 'pimo:thing#mentions', NULL), (5, 'pimo:system#createdMillis', NULL), (6, 'http://www.w3.org/2000/01/rdf-schema#comment', NULL),
  (7, 'pimo:aa:doc:D2', 3), (8, 'pimo:aa:doc:bad uri', 1);
INSERT INTO spo VALUES(1, 4, 2, 1), (7, 4, 2, 3), (1, 4, 99, 1), (8, 4, 2, 1);
INSERT INTO spl VALUES(1, 3, 'Doc one', NULL, NULL, 1), (1, 5, '0', NULL, NULL, 1),
  (2, 6, 'This is a longer English sentence about cats and dogs in the garden.', NULL, NULL, 2), (7, 3, '42', NULL, NULL, 3);
INSERT INTO user_sharing VALUES(7, 2);
INSERT INTO group_sharing VALUES(1, 1);
INSERT INTO system_spl VALUES(1, 'pimo:system#setting', 'x', NULL, NULL, 1), (1, 'pimo:system#note', 'y', NULL, NULL, NULL);
