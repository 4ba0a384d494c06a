-- The Neutrino server's PostgreSQL schema, with the seed rows of table configuration.
-- Record.insert takes ids from <table>_id_seq, which serial columns make.

create table configuration (
	domain varchar(255) not null,
	name varchar(255) not null,
	value text,
	default_value text,
	primary key (domain, name)
);

create table sessions (
	id serial primary key,
	token varchar(255) not null,
	user_id integer not null,
	use_date timestamp default now()
);

create table tasks (
	id serial primary key,
	class_name varchar(255) not null,
	scheduled_time bigint not null,
	period integer,
	parameters text
);

create table users (
	id serial primary key,
	login varchar(255) not null,
	password varchar(255),
	email varchar(255),
	is_admin boolean not null default false,
	screen_name varchar(255),
	service varchar(255),
	service_user_id varchar(255),
	profile_image_url text,
	payments_user_id varchar(255),
	confirmation_token varchar(255),
	confirmed varchar(1) not null default 'N',
	create_timestamp bigint,
	latitude double precision,
	longitude double precision,
	accuracy_metres real,
	location_name text,
	checkin_timestamp bigint,
	previous_latitude double precision,
	previous_longitude double precision,
	previous_accuracy_metres real,
	previous_location_name text,
	previous_checkin_timestamp bigint,
	heart_rate integer not null default 1
);

create table checkins (
	id serial primary key,
	user_id integer not null,
	latitude double precision not null,
	longitude double precision not null,
	accuracy_metres real,
	location_name text,
	checkin_timestamp bigint not null
);

create table messages (
	id serial primary key,
	sender_id integer not null,
	recipient_id integer not null,
	opcode varchar(255),
	subject text,
	body text,
	parameters text,
	send_timestamp bigint,
	receive_timestamp bigint
);

create table analytics (
	id serial primary key,
	user_agent text,
	app_name varchar(255),
	app_instance_id varchar(255),
	page_key varchar(255),
	view_key varchar(255),
	event_timestamp bigint,
	event_name varchar(255),
	event_detail text
);

create sequence soup_seq;
create sequence blobs_seq;

create table soup (
	id integer not null,
	tablename varchar(255) not null,
	columnname varchar(255) not null,
	stringvalue text,
	numbervalue double precision
);

create table associations (
	tablename varchar(255) not null,
	type varchar(255),
	parent_id integer not null,
	child_id integer not null,
	meta_id integer
);

create table blobs (
	id integer primary key,
	soup_id integer not null,
	name text,
	content_type varchar(255),
	data bytea,
	size integer
);

create table epubs (
	id serial primary key,
	title text not null,
	language varchar(255),
	identifier varchar(255),
	metadata_string text,
	create_timestamp bigint
);

create table epub_items (
	id serial primary key,
	epub_id integer not null,
	href text not null,
	dom_id varchar(255),
	media_type varchar(255),
	content bytea,
	sequence serial
);

create table epub_item_dependencies (
	id serial primary key,
	epub_item_id integer not null,
	ordering integer,
	href text,
	type varchar(255)
);

create table epub_spine_items (
	id serial primary key,
	epub_id integer not null,
	ordering integer,
	epub_item_id integer
);

create table epub_toc_items (
	id serial primary key,
	epub_id integer not null,
	epub_item_id integer,
	play_order integer,
	label text,
	href text,
	anchor text
);

insert into configuration (domain, name, value, default_value) values
	('websocketserver', 'port', '8777', '8777'),
	('access', 'default', 'public', 'public'),
	('mail', 'mail.sendconfirmation', 'N', 'N'),
	('mail', 'mail.smtp.host', 'localhost', 'localhost'),
	('mail', 'mail.smtp.port', '25', '25'),
	('mail', 'mail.from.address', 'neutrino@localhost', 'neutrino@localhost'),
	('mail', 'mail.from.name', 'Neutrino', 'Neutrino'),
	('mail', 'mail.confirm.subject', 'Please confirm your account', 'Please confirm your account'),
	('mail', 'mail.confirm.body', 'Follow this link to confirm your account: $link;', 'Follow this link to confirm your account: $link;');
