-- The catalogue (assets/Literary.db), built by the build: table Literary as SortActivity creates it.
-- mainkind is the shelf (1..10); code names the book file Literary/Data/<first two chars>/<code>.ebk on the card;
-- pos is the work within that file; a Folder row's children have level 1 and a subkind beginning with its title.
CREATE TABLE Literary (_id INTEGER PRIMARY KEY,code TEXT,mainkind TEXT,subkind TEXT,title TEXT,age TEXT,publish TEXT,level TEXT,type TEXT,pos TEXT);
INSERT INTO Literary (code,mainkind,subkind,title,age,publish,level,type,pos) VALUES
('01001','1','새벽길','새벽길','2019','문학예술출판사','0','Folder','0'),
('01001','1','새벽길','새벽길 (상)','2019','문학예술출판사','1','File','0'),
('01001','1','새벽길','새벽길 (하)','2019','문학예술출판사','1','File','1'),
('01002','1','','푸른 언덕','2017','문학예술출판사','0','File','0'),
('02001','2','','등대지기','2015','문학예술출판사','0','File','0'),
('02002','2','','바다의 노래','2016','문학예술출판사','0','File','0'),
('03001','3','','한길','2012','문학예술출판사','0','File','0'),
('03002','3','','들꽃','2014','문학예술출판사','0','File','0'),
('04001','4','','옛 마을의 노래','18세기','고전문학출판사','0','File','0'),
('04002','4','','달빛 정자','17세기','고전문학출판사','0','File','0'),
('05001','5','','강철의 도시','1965','현대문학출판사','0','File','0'),
('05002','5','','봄비','1972','현대문학출판사','0','File','0'),
('06001','6','','우물가','1988','단편문학출판사','0','File','0'),
('06002','6','','첫눈','1991','단편문학출판사','0','File','0'),
('07001','7','','바람의 섬','1920','외국문학출판사','0','File','0'),
('07002','7','','등불 The Lamp','1935','외국문학출판사','0','File','0'),
('08001','8','','고향의 별','2001','문학예술출판사','0','File','0'),
('08002','8','','은행나무','2003','문학예술출판사','0','File','0'),
('09001','9','','먼 나라 이야기','1910','외국문학출판사','0','File','0'),
('09002','9','','눈보라','1899','외국문학출판사','0','File','0'),
('10001','10','','꼬마 다람쥐','2010','금성청년출판사','0','File','0'),
('10002','10','','별을 세는 아이','2011','금성청년출판사','0','File','0');
