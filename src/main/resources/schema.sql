create table logged_data (
   id bigserial primary key,
   device_id bigint not null,
   date_recieved timestamp not null,
   reported_data varchar(255) not null
);
